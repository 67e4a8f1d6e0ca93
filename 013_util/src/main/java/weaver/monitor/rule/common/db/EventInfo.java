package weaver.monitor.rule.common.db;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A row of EVENT_INFO: one recorded event. serverNammes names the service the event concerns.
 */
@Data
public class EventInfo implements Serializable {

    private Long id;

    private Date infoTime;

    private String clusterId;

    private String version;

    private String eventName;

    private Integer result;

    private Integer eventType;

    private String eventDesc;

    private String signature;

    private Integer problemGroup;

    private String eventClientDesc;

    private String eventFilePath;

    private String serverNammes;
}
