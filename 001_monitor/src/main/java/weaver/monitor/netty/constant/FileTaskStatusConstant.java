package weaver.monitor.netty.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of each file sent, by task id: DOING from the send until the receiver reports SUCCESS or
 * FAIL.
 */
public class FileTaskStatusConstant {

    public static final String DOING = "DOING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    public static final Map<String, String> FILE_SEND_STATUS_MAP = new ConcurrentHashMap<>();

    /**
     * True once the receiver reported a status; an unknown task is not finished.
     */
    public static boolean isFinish(String taskId) {
        String status = FILE_SEND_STATUS_MAP.get(taskId);
        return status != null && !DOING.equals(status);
    }

    public static boolean isSuccess(String taskId) {
        return SUCCESS.equals(FILE_SEND_STATUS_MAP.get(taskId));
    }
}
