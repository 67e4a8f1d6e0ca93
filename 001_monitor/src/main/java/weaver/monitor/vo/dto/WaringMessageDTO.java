package weaver.monitor.vo.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * The state of a service: its status code and that code's label (statusChinese).
 */
@Data
public class WaringMessageDTO implements Serializable {
    private Integer status;
    private String statusChinese;
}
