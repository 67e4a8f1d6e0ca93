package weaver.monitor.rule.common.ui.services;

import java.util.List;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;

/**
 * The split-off services of micro_server_detail.
 */
public interface MicroServerDetailService {

    /** the row of the server_machine id, null when there is none */
    MicroServerDetail selectByServerId(String serverId);

    /** the rows matching every field set in the condition */
    List<MicroServerDetail> selectByCondition(MicroServerDetail condition);

    void save(MicroServerDetail detail);

    /** removes the rows of the service in the task */
    int delete(String taskId, String serverName);
}
