package weaver.monitor.rule.redis.detail.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of the Redis detail routes: code 200 with data, else code 500 with the message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeaResult {
    private int code;
    private String msg;
    private Object data;

    public static WeaResult success(Object data) {
        return new WeaResult(200, "success", data);
    }

    public static WeaResult fail(String msg) {
        return new WeaResult(500, msg, null);
    }
}
