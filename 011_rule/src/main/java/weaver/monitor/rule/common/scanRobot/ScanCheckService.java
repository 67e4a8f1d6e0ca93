package weaver.monitor.rule.common.scanRobot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * 告警后输出服务的线程日志。012 的 WarningAfterOperationConsumer 与告警中心 WarnCenterService 按类名从
 * rule-ui 加载本类并调用 createJstak：经服务所在机器的机器人找到服务进程（已知的 pid，否则监听服务端口的进程），
 * 取其 CPU 最高的线程（top -H）与 jstack，写入 data/thread/{ip}/jstack_{服务名}_{端口}_{时间}.txt。
 */
public class ScanCheckService {

    private static final Logger logger = Logger.getLogger(ScanCheckService.class);

    /** top 的表头 7 行与 CPU 最高的 20 个线程 */
    private static final int TOP_THREAD_LINES = 27;

    /**
     * Writes the service's busiest threads and thread dump, taken on its machine through the
     * robot, to the monitor's thread directory; throws when the robot gives no thread dump.
     */
    public void createJstak(ServerInfo serverInfo) throws Exception {
        String pid = serverInfo.getPid() != null && serverInfo.getPid() > 0 ? String.valueOf(serverInfo.getPid())
                : "$(lsof -t -s TCP:LISTEN -i :" + Integer.parseInt(serverInfo.getServerport().trim()) + " | head -n 1)";
        // the jstack of the service's own JDK, else the one on the robot's path
        String command = "pid=" + pid + "; echo \"pid=$pid\"; [ -n \"$pid\" ] || exit 1; top -H -b -n 1 -p \"$pid\" | head -n " + TOP_THREAD_LINES
                + "; j=\"$(dirname \"$(readlink -f /proc/$pid/exe)\")/jstack\"; [ -x \"$j\" ] || j=jstack; \"$j\" -l \"$pid\"";
        List<String> lines = CommandUtil.executeRemoteCommand(serverInfo.getMachineId(), command);
        if (lines == null || lines.stream().noneMatch(line -> line.startsWith("Full thread dump"))) {
            throw new IllegalStateException("线程日志输出失败: " + serverInfo.getIpPortServerName() + " " + lines);
        }
        File file = new File(RuntimeUtil.getThreadInfoPath() + File.separator + serverInfo.getMachineInfo().getIp(), "jstack_"
                + serverInfo.getServerName() + "_" + serverInfo.getServerport() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
        FileUtils.writeLines(file, "UTF-8", lines);
        logger.info("线程日志已输出: {}", file.getAbsolutePath());
    }
}
