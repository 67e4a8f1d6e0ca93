package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.Data;

/**
 * The answer of a migration operation: success, a message and the data.
 */
@Data
public class R {
    private boolean success;
    private String msg;
    private Object data;

    public static R ok(Object data) {
        R r = new R();
        r.setSuccess(true);
        r.setMsg("success");
        r.setData(data);
        return r;
    }

    public static R fail(String msg) {
        R r = new R();
        r.setSuccess(false);
        r.setMsg(msg);
        return r;
    }
}
