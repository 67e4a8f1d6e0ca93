package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.Data;

/**
 * The agents to start, stop or restart; their progress goes to targetPage.
 */
@Data
public class BatchAgentReq {
    private List<BatchAgentDTO> server;
    private String targetPage;
}
