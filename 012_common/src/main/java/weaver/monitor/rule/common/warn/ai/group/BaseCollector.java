package weaver.monitor.rule.common.warn.ai.group;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.CreateServerService;

/**
 * Collects, after a warning, what the analysis of it needs from the warned machine: a command
 * runs through the machine's robot and its output is kept in the monitor's
 * data/warnAi/&lt;kind&gt;/&lt;ip&gt;/&lt;yyyyMMdd&gt;/&lt;HHmmss&gt;.log.
 */
public class BaseCollector {

    private static final Logger logger = Logger.getLogger(BaseCollector.class);

    /**
     * The machine's top snapshot.
     */
    public void saveLinuxTopInfo(String ip) {
        collect(ip, "top", "top -b -n 1");
    }

    /**
     * Runs command on the robot of ip and keeps its output under kind; returns the file, or null
     * when the robot did not answer.
     */
    protected File collect(String ip, String kind, String command) {
        Map<String, Object> rs = CreateServerService.remoteExeShell(ip, command, "warnAi-" + kind);
        if (!Boolean.TRUE.equals(rs.get("success"))) {
            logger.error("告警后采集{}失败, ip={}, {}", kind, ip, rs.get("msg"));
            return null;
        }
        Date now = new Date();
        File file = new File(RuntimeUtil.getWebAppRootPath(), "data" + File.separator + "warnAi" + File.separator + kind + File.separator + ip
                + File.separator + new SimpleDateFormat("yyyyMMdd").format(now) + File.separator + new SimpleDateFormat("HHmmss").format(now) + ".log");
        try {
            FileUtils.writeStringToFile(file, String.valueOf(rs.get("msg")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("告警后采集结果保存失败：" + file, e);
            return null;
        }
        return file;
    }
}
