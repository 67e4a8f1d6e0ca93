package weaver.monitor.rule.common.warn.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

/**
 * The outcome of sending one warning through one warn way: code "200" when sent, msg says what
 * happened.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class WarnMessageResult implements Serializable {

    private WarnWayInfo warnWayInfo;

    private HttpResponse<String> sendMsgRs;
}
