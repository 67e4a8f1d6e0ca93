package weaver.monitor.controller;

import lombok.Data;

/**
 * 界面操作的应答：code（0 成功，负数失败）、success 与数据
 */
@Data
public class JsonResponse {
    private int code;
    private boolean success;
    private Object data;
}
