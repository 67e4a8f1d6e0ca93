package weaver.monitor.rule.common.ui.systemMigration.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The migration's progress and messages sent to its page over the monitor's websocket
 * (/imserver/{targetPage}). The progress (0-100) and whether a pack is running are the
 * migration's, one for the monitor.
 */
public class MigrationWsUtil {
    private static final Logger logger = Logger.getLogger(MigrationWsUtil.class);

    public static volatile boolean isPackageing = false;

    private static volatile int process = 0;

    private final String targetPage;

    private final WebSocketSender sender = new WebSocketSender();

    public MigrationWsUtil(String targetPage) {
        this.targetPage = targetPage;
    }

    public static int getProcess() {
        return process;
    }

    public static void setProcess(int process) {
        MigrationWsUtil.process = process;
    }

    public String getTargetPage() {
        return targetPage;
    }

    public void sendWsMessage(String msg) {
        sendWsMessage(msg, 0);
    }

    /**
     * Sends msg with its type and the current progress to the page; also written to the
     * migration log and to the day's page log (app/log/ws/migration_&lt;date&gt;.log), whose last
     * messages a resumed migration replays (StartMigrationTaskRecoverUtil.parseLastFiveLogs).
     */
    public void sendWsMessage(String msg, int type) {
        SystemMigrationLogger.info(msg);
        File wsLog = new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "log" + File.separator + "ws",
                "migration_" + TimeUtil.getCurrentDateString() + ".log");
        try {
            wsLog.getParentFile().mkdirs();
            Files.write(wsLog.toPath(), ("### [" + TimeUtil.getCurrentTimeString() + "] message:" + msg + "//type:" + type + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            logger.error("迁移消息记录失败: " + wsLog, e);
        }
        JSONObject body = new JSONObject();
        body.put("msg", msg);
        body.put("type", type);
        body.put("process", process);
        try {
            sender.send(body, targetPage);
        } catch (Exception e) {
            logger.error("迁移消息发送失败, targetPage: " + targetPage, e);
        }
    }
}
