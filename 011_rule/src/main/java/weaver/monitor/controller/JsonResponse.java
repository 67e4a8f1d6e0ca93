package weaver.monitor.controller;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 界面操作的应答：code（0 成功，负数失败）、success 与数据
 */
@Data
@NoArgsConstructor
public class JsonResponse {
    private int code;
    private boolean success;
    private Object data;

    /**
     * code 0 when successful, -1 when not, with the message as data.
     */
    public JsonResponse(boolean success, String msg) {
        this.code = success ? 0 : -1;
        this.success = success;
        this.data = msg;
    }
}
