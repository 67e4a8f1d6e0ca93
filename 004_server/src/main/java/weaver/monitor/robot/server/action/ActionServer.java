package weaver.monitor.robot.server.action;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.ModifyConfigUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.TopHCollectUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.YamlUtil;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.robot.server.entity.EntityCpuDetail;
import weaver.monitor.robot.server.entity.EntityDisk;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.robot.server.entity.EntityLoadAvg;
import weaver.monitor.robot.server.entity.EntityLoginUsers;
import weaver.monitor.robot.server.entity.EntityMemory;
import weaver.monitor.robot.server.entity.EntityNetInfo;
import weaver.monitor.robot.server.entity.EntityServerHandle;
import weaver.monitor.robot.server.entity.EntityThreads;
import weaver.monitor.robot.server.entity.EntityUsePorts;
import weaver.monitor.robot.server.entity.ProcessCpuInfo;
import weaver.monitor.robot.server.entity.ProcessMemInfo;
import weaver.monitor.robot.server.util.DiskSpeedDataCollector;
import weaver.monitor.robot.server.util.OshiUtil;
import weaver.monitor.robot.server.util.SystemLogCollectUtil;
import weaver.monitor.robot.server.util.WMIProcessMonitor;

@SuppressWarnings("all")
/**
 * 执行linux脚本
 * 如：
 * 获取cpu，内存，磁盘，网络，io等
 */
public class ActionServer {

    static Properties properties = new Properties();

    /**
     * The other scripts the collections run (name, content), written the same way when missing;
     * each prints what its caller parses.
     */
    private static final String[][] SHELLS = {
            {"maxCpuPid.sh", "ps aux --sort=-%cpu | sed -n 2p"},
            {"getCpuDetail.sh", "top -bn1 | sed -n '/%Cpu/s/^[^:]*://p'"},
            {"maxMemPid.sh", "ps -eo pid,user,pmem,rss,args --sort=-pmem | sed -n 2p"},
            // one interval report; newer sysstat's 8 device columns cut to the 6 that setIOInfo reads
            {"ioinfo.sh", "LC_ALL=C iostat -y -k 1 1 | awk 'NF==8&&$1!=\"Device\"{print $1,$2,$3,$4,$6,$7;next}1'"},
            {"loginUsers.sh", "who | wc -l"},
            {"userPorts.sh", "ss -tan | tail -n +2 | wc -l"},
            {"userThreads.sh", "ps -eLf | tail -n +2 | wc -l"},
            {"netInfo.sh", "LC_ALL=C sar -n DEV 1 1"}};

    /**
     * Runs once, when the holder class creates the singleton. Each SHELLS entry is written to
     * <robot root>/shell/<name> only when that file is absent, so a script already on disk is kept
     * as it is. Instance fields such as helperRobot are declared at the bottom of the class, but
     * they are initialized before this body runs, so they are usable here.
     */
    private ActionServer() {
        for (String[] shell : SHELLS) {
            String path = helperRobot.getRobotRootPath() + "/shell/" + shell[0];
            if (!new File(path).exists()) {
                UtilShell.getInstance().buildShellFile(shell[1], path);
            }
        }
        // getCpuPercent.sh is handled after the loop, so its early return skips only this write.
        // vmstat 1 | head -n 4 | tail -n 1 keeps the fourth line, which is the first one-second
        // sample after the two header lines and the since-boot line. The script prints 100 minus
        // that sample's idle and wait columns as a busy percentage.
        String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";
        if (new File(shellPath).exists()) {
            return;
        }
        UtilShell.getInstance().buildShellFile("vmstat 1 |head -n 4 |tail -n 1 |awk '{print 100-$15-$16}'", shellPath);
    }

    /**
     * windows 使用
     * @param s
     * @throws Exception
     */
    private static void addLibraryDir(String s) throws Exception {
        // Appends s to the JVM's native library search path at run time. The current user paths
        // are read from the private ClassLoader field usr_paths, any existing copy of s is
        // dropped, and s goes last. For example, with usr_paths {/a, /b} and s=/b on Linux, the
        // property becomes /a:/b. The separator is ':' only on Linux and ';' on other systems.
        String sep = ";";
        if (SystemUtils.IS_OS_LINUX) {
            sep = ":";
        }
        // If usr_paths is missing or inaccessible, the exception leaves before anything changes. A
        // failure on sys_paths comes after java.library.path has already been set.
        Field field = ClassLoader.class.getDeclaredField("usr_paths");
        field.setAccessible(true);
        String[] paths = (String[]) field.get(null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            if (s.equals(paths[i])) {
                continue;
            }
            sb.append(paths[i]).append(sep);
        }
        sb.append(s);
        System.setProperty("java.library.path", sb.toString());
        // Setting sys_paths to null makes ClassLoader rebuild its cached search path from
        // java.library.path on the next native library load. Without this step, the new property
        // value would not be seen by the cached array.
        final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
        sysPathsField.setAccessible(true);
        sysPathsField.set(null, null);
    }

    /**
     * Shared by setCpu, getCpu and the kafka message in doClear. setCpu updates its fields in
     * place, so any value that a later run does not refresh (for example the process name after a
     * parse failure) stays from the previous sample.
     */
    private static EntityCpu entityCpu = new EntityCpu();
    /**
     * Holds the last /proc/sys/fs/file-nr sample. It has no getter in this class and is only
     * pushed by setServerHandle.
     */
    private static EntityServerHandle entityServerHandle = new EntityServerHandle();
    /**
     * Used only on Windows, to find the process with the highest CPU or memory use.
     */
    private static WMIProcessMonitor wmiProcessMonitor = new WMIProcessMonitor();

    /**
     * Takes one CPU sample, fills entityCpu, appends a row to the daily cpu log and pushes the
     * entity as CpuPacketHandler. Usage is stored as a fraction of 1 and logged as a truncated
     * whole percent. In the non-Windows branch, every early return leaves before the log write and
     * the push, so that call sends nothing. An exception, by contrast, is printed and the entity,
     * possibly stale, is still sent.
     */
    public void setCpu() {
        try {
            long currentTime = System.currentTimeMillis();
            // The time is stored in seconds since the epoch. The same millisecond value feeds the
            // log row's date, so the file name and the row time agree.
            entityCpu.setTime(currentTime / 1000);
            if (SystemUtils.IS_OS_WINDOWS) {
                // The OSHI reading is divided by 100, as the Linux script's percentage is, so a
                // reading of 23.7 is stored as 0.237.
                entityCpu.setCpuUsage(new Double(OshiUtil.getCpuUsage(1000)).floatValue() / 100);
                // The cpuProcessInfo property (default "1") decides whether the top process is
                // looked up. Any other value only marks the sample with isOA 0.
                if (UtilProperties.getInstance().get("cpuProcessInfo", "1").equals("1")) {
                    try {
                        WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopCpuProcessByWMI();
                        if (processInfo != null){
                            entityCpu.setMaxUsePid(String.valueOf(processInfo.getPid()));
                            entityCpu.setMaxUseName(processInfo.getProcessName());
                            entityCpu.setMaxUseProcessPath(processInfo.getPath());
                            entityCpu.setMaxUseCpuUsage(processInfo.getCpuUsage() + "%");
                            SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                        }else{
                            // When no process is found, only isOA is reset; the pid, name and path
                            // keep the previous sample's values.
                            entityCpu.setIsOA(0);
                        }
                    } catch (Exception e) {
                        logger.error("获取CPU进程信息异常", e);
                    }
                }else{
                    entityCpu.setIsOA(0);
                }
                // Builds the same row format as the block at the end of the method. The Windows
                // branch writes and sends here and then returns, so that later block runs only on
                // other systems. Failures while writing here are ignored without logging.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // 日期格式化--天
                    SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(currentTime);
                    String infoTime = sdf.format(date);
                    StringBuilder sb = new StringBuilder();
                    sb.append(infoTime).append("\t");
                    // The (int) cast truncates, so a stored 0.237 prints as 23%.
                    sb.append((int)(entityCpu.getCpuUsage() * 100)).append("%").append("\t");
                    sb.append(entityCpu.getMaxUsePid()).append("\t");
                    sb.append(entityCpu.getMaxUseCpuUsage()).append("\t");
                    sb.append(entityCpu.getMaxUseName()).append("\t");
                    sb.append(entityCpu.getMaxUseServer()).append("\t");
                    sb.append(entityCpu.getMaxUseProcessPath()).append("\t");
                    sb.append(entityCpu.getIsOA()).append("\r\n");
                    String fileName = "cpu_" + sdfDay.format(date) + ".log";
                    wirteCPULog(sb, fileName);
                } catch (Exception e) {
                }
                // The console line and the push below run even when the log write above failed.
                String time = SIMPLE_DATE_FORMAT.format(Long.valueOf(entityCpu.getTime() * 1000L));
                System.out.println("---CPU采集时间---" + time);
                SendMsgProcessor.getInstance().sendDataToServer("server", "CpuPacketHandler", entityCpu);
                return;
            } else { //linux
                // Non-Windows path. The script prints one number such as 12.5, which is stored as
                // 0.125. A missing script or an empty reply ends the call with nothing logged or
                // sent.
                String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";
                File shell = new File(shellPath);
                if (!shell.exists()) {
                    logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                    return;
                }
                List<String> cmds = new ArrayList<String>();
                cmds.add("sh");
                cmds.add(shellPath);
                String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "get cpu percent");
                if (UtilString.isEmpty(line)) {
                    return;
                }
                entityCpu.setCpuUsage((UtilString.toFloat(line) / 100));
                // The top-process lookup runs only on Linux. Other non-Windows systems still log
                // and send the usage figure, with the process fields left as before.
                if (SystemUtils.IS_OS_LINUX) {
                    shellPath = helperRobot.getRobotRootPath() + "/shell/maxCpuPid.sh";
                    shell = new File(shellPath);
                    if (!shell.exists()) {
                        logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                        return;
                    }
                    cmds = new ArrayList<String>();
                    cmds.add("sh");
                    cmds.add(shellPath);
                    // maxCpuPid.sh prints the first data row of ps aux sorted by descending %CPU.
                    line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "get max cpu pid");
                    if (UtilString.isEmpty(line)) {
                        return;
                    }
                    String[] strs = line.split("\\s+");
                    int len = strs.length;
                    // A ps aux row has at least eleven columns: USER PID %CPU %MEM VSZ RSS TTY
                    // STAT START TIME COMMAND, and the command may split into more. A shorter line
                    // ends the method without logging or sending.
                    if (len < 11) {
                        return;
                    }
                    // Column 1 is the PID and column 2 the %CPU figure, which is stored with a %
                    // suffix, for example 95.0%.
                    entityCpu.setMaxUsePid(strs[1]);
                    entityCpu.setMaxUseCpuUsage(strs[2] + "%");
                    if (UtilProperties.getInstance().get("cpuProcessInfo", "1").equals("1")) {
                        try {
                            // The executable's name and path come from the first whitespace token
                            // that starts with '/'. A parse error is only logged, and the PID and
                            // usage set above are still logged and sent.
                            ProcessInfo processInfo = parseProcessInfoRobust(line);
                            entityCpu.setMaxUseName(processInfo.getProcessName());
                            entityCpu.setMaxUseProcessPath(processInfo.getFullPath());
                            SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                        }catch (Exception e){
                            logger.error("get cpu info result error , parse process info error : {} ", line, e);
                        }
                    }else{
                        entityCpu.setIsOA(0);
                    }
                }
            }
            // Tail shared by non-Windows systems. It builds one tab-separated row in the column
            // order of the header in wirteCPULog and ends it with CRLF.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 日期格式化--天
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date(currentTime);
            String infoTime = sdf.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(infoTime).append("\t");
            sb.append((int)(entityCpu.getCpuUsage() * 100)).append("%").append("\t");
            sb.append(entityCpu.getMaxUsePid()).append("\t");
            sb.append(entityCpu.getMaxUseCpuUsage()).append("\t");
            sb.append(entityCpu.getMaxUseName()).append("\t");
            sb.append(entityCpu.getMaxUseServer()).append("\t");
            sb.append(entityCpu.getMaxUseProcessPath()).append("\t");
            sb.append(entityCpu.getIsOA()).append("\r\n");
            String fileName = "cpu_" + sdfDay.format(date) + ".log";
            wirteCPULog(sb, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a caught exception, so the server receives whatever entityCpu holds at
        // this point.
        String time = SIMPLE_DATE_FORMAT.format(Long.valueOf(entityCpu.getTime() * 1000L));
        System.out.println("---CPU采集时间---" + time);
        SendMsgProcessor.getInstance().sendDataToServer("server", "CpuPacketHandler", entityCpu);
    }

    /**
     * 采集 top -H 线程信息并上报，由 TopHCollectUtil 完成
     */
    public void setTopH() {
        TopHCollectUtil.collectAndPush();
    }

    /**
     * Holds the last us/sy/ni/id/wa/hi/si/st breakdown. It is only pushed; there is no getter for
     * it in this class.
     */
    private static EntityCpuDetail entityCpuDetail = new EntityCpuDetail();

    /**
     * Records the breakdown of CPU time from top's %Cpu line, appends it to the daily cpuDetail
     * log and pushes it as CpuDetailPacketHandler. Windows returns at once and sends nothing. A
     * missing script, empty output or an unparsable line also returns without sending. An
     * exception is printed and the entity is still sent.
     */
    public void setCpuDetail() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            entityCpuDetail.setTime(currentTime / 1000);

            String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuDetail.sh";
            File shell = new File(shellPath);
            if (!shell.exists()) {
                logger.error("get cpu detail result error , shellPath not exists : {} ", shellPath);
                return;
            }
            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);
            // getCpuDetail.sh runs top once in batch mode and strips everything up to the first
            // colon of the %Cpu line, so only the comma-separated figures remain.
            String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 5000, "get cpu detail");
            if (UtilString.isEmpty(line)) {
                return;
            }
            line = line.trim();
            // 例: "4.0  us,  3.4  sy,  0.0  ni, 92.4  id,  0.0  wa,  0.3  hi,  0.0  si,  0.0  st  "
            float[] values = parseCpuDetailLine(line);
            if (values == null) {
                return;
            }

            // The indexes follow top's field order: us, sy, ni, id, wa, hi, si, st.
            entityCpuDetail.setUs(values[0]);
            entityCpuDetail.setSy(values[1]);
            entityCpuDetail.setNi(values[2]);
            entityCpuDetail.setIdVal(values[3]);
            entityCpuDetail.setWa(values[4]);
            entityCpuDetail.setHi(values[5]);
            entityCpuDetail.setSi(values[6]);
            entityCpuDetail.setSt(values[7]);

            // 写入日志文件
            wirteCpuDetailLog(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "CpuDetailPacketHandler", entityCpuDetail);
    }

    /**
     * 解析 top 命令输出的 CPU 细节行
     * 格式: "4.0  us,  3.4  sy,  0.0  ni, 92.4  id,  0.0  wa,  0.3  hi,  0.0  si,  0.0  st"
     * 或: "4.0 us, 3.4 sy, 0.0 ni, 92.4 id, 0.0 wa, 0.3 hi, 0.0 si, 0.0 st"
     * @param line top 命令输出的 CPU 细节行
     * @return float数组 [us, sy, ni, id, wa, hi, si, st]，解析失败返回null
     */
    private float[] parseCpuDetailLine(String line) {
        // Splits the line on commas, requires at least eight segments and reads only the first
        // eight. In each segment, the first whitespace-separated token is the number. For "4.0 us,
        // 3.4 sy, 0.0 ni, 92.4 id, 0.0 wa, 0.3 hi, 0.0 si, 0.0 st" the result is {4.0, 3.4, 0.0,
        // 92.4, 0.0, 0.3, 0.0, 0.0}.
        try {
            // 按逗号分割
            String[] segments = line.split(",");
            if (segments.length < 8) {
                logger.error("parseCpuDetailLine error, segments length < 8, line: {}", line);
                return null;
            }
            float[] values = new float[8];
            for (int i = 0; i < segments.length && i < 8; i++) {
                String segment = segments[i].trim();
                // 提取数值部分（移除字段名称）
                // 例如 "4.0  us" -> "4.0", " 92.4  id" -> "92.4"
                String[] parts = segment.split("\\s+");
                // A segment without a label, such as a bare "4.0", is left at 0 instead of being
                // parsed. A non-numeric first token throws, and the whole call then returns null.
                if (parts.length >= 2) {
                    values[i] = Float.parseFloat(parts[0]);
                }
            }
            return values;
        } catch (Exception e) {
            logger.error("parseCpuDetailLine error, line: {}", line, e);
            return null;
        }
    }

    /**
     * Appends one row to <robot
     * root>/collect/monitor-robot-server/cpuDetail/cpuDetail_yyyyMMdd.log. The row time and the
     * file's day come from a fresh Date, not from the sample time stored in entityCpuDetail.
     */
    private void wirteCpuDetailLog(float[] values) {
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/cpuDetail/";
        UtilFile.createDirs(dirPath);
        // 日期格式化--天
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // 日志文件命名 cpuDetail_yyyyMMdd.log
        String fileName = "cpuDetail_" + sdfDay.format(date) + ".log";
        String filePath = dirPath + fileName;
        StringBuilder sb = new StringBuilder();
        sb.append(sdfTime.format(date)).append("\t");
        sb.append(values[0]).append("\t"); //us
        sb.append(values[1]).append("\t"); //sy
        sb.append(values[2]).append("\t"); //ni
        sb.append(values[3]).append("\t"); //id
        sb.append(values[4]).append("\t"); //wa
        sb.append(values[5]).append("\t"); //hi
        sb.append(values[6]).append("\t"); //si
        sb.append(values[7]).append("\r\n"); //st
        File file = new File(String.valueOf(filePath));
        StringBuilder content = null;
        // A missing file is created first and gets the header row before the data. If creation
        // fails, the row is dropped and only an error is logged.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirteCpuDetailLog " + filePath + " error ", e);
                return;
            }
            content = new StringBuilder("INFO_TIME\tUS\tSY\tNI\tID_VAL\tWA\tHI\tSI\tST\r\n");
            content.append(sb);
        } else {
            content = sb;
        }
        this.writeFile(filePath, content.toString(), true);
    }

    /**
     * Scans the whitespace tokens of a ps line and uses the first one that begins with '/',
     * splitting it at its last slash. For example, "root 1234 95.0 ... /usr/bin/java -jar app.jar"
     * gives name java, path /usr/bin/ (the slash is kept) and full path /usr/bin/java. Null or
     * blank input, or a line with no absolute token, gives three empty strings rather than null.
     * If the command is relative, the first absolute argument is used instead.
     */
    public static ProcessInfo parseProcessInfoRobust(String psLine) {
        if (psLine == null || psLine.trim().isEmpty()) {
            return new ProcessInfo("", "", "");
        }

        // 按空格分割，使用正则表达式处理多个连续空格
        String[] parts = psLine.trim().split("\\s+");

        // 尝试在命令部分查找路径
        for (String part : parts) {
            if (part.startsWith("/")) {
                // 找到路径的开始
                String fullPath = part;

                // 从路径中提取文件名
                String processName = "";
                String processPath = "";

                int lastSlashIndex = fullPath.lastIndexOf('/');
                if (lastSlashIndex != -1) {
                    processName = fullPath.substring(lastSlashIndex + 1);
                    processPath = fullPath.substring(0, lastSlashIndex + 1); // 包含斜杠
                } else {
                    processName = fullPath;
                    processPath = "";
                }

                return new ProcessInfo(processName, processPath, fullPath);
            }
        }

        return new ProcessInfo("", "", "");
    }

    // 进程信息结果类，包含进程名与路径
    static class ProcessInfo {
        /**
         * Holds the value returned by parseProcessInfoRobust. Equality and the hash cover all
         * three strings.
         */
        private String processName;
        private String processPath;
        private String fullPath;

        public ProcessInfo(String processName, String processPath, String fullPath) {
            this.processName = processName;
            this.processPath = processPath;
            this.fullPath = fullPath;
        }

        // getter methods
        public String getProcessName() { return processName; }
        public String getProcessPath() { return processPath; }
        public String getFullPath() { return fullPath; }

        // setter methods
        public void setProcessName(String processName) {
            this.processName = processName;
        }
        public void setProcessPath(String processPath) {
            this.processPath = processPath;
        }
        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        /**
         * Compares all three fields with null-aware equals. canEqual lets a subclass refuse
         * equality with this class, which keeps equals symmetric.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ProcessInfo)) return false;
            ActionServer.ProcessInfo other = (ActionServer.ProcessInfo) o;
            if (!other.canEqual(this)) return false;
            Object this$processName = this.getProcessName();
            Object other$processName =other.getProcessName();
            if (this$processName == null ? other$processName != null : !this$processName.equals(other$processName)) return false;
            Object this$processPath = this.getProcessPath();
            Object other$processPath = other.getProcessPath();
            if (this$processPath ==  null ? other$processPath != null : !this$processPath.equals(other$processPath)) return false;
            Object this$fullPath = this.getFullPath();
            Object other$fullPath = other.getFullPath();
            if (this$fullPath == null ? other$fullPath != null : !this$fullPath.equals(other$fullPath)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ActionServer.ProcessInfo;
        }

        @Override
        public int hashCode() {
            // Combines the three fields with the multiplier 59, using 43 for a null field. Two
            // objects that are equal under equals therefore get the same hash.
            final int PRIME = 59;
            int result = 1;
            final Object $processName = this.getProcessName();
            result = result * PRIME + ($processName == null ? 43 : $processName.hashCode());
            final Object $processPath = this.getProcessPath();
            result = result * PRIME + ($processPath == null ? 43 : $processPath.hashCode());
            final Object $fullPath = this.getFullPath();
            result = result * PRIME + ($fullPath == null ? 43 : $fullPath.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ActionServer.ProcessInfo(processName=" + this.getProcessName() + ", processPath=" + this.getProcessPath() + ", fullPath=" + this.getFullPath() + ")";
        }

    }

    /**
     * Appends a prepared row to the daily cpu file named by the caller. It creates the directory
     * first and, for a new file, writes the header row before the row.
     */
    private void wirteCPULog(StringBuilder line, String fileName) {
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/cpu/";
        UtilFile.createDirs(dirPath);
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("INFO_TIME\tTOTAL_CPU_USE\tMAX_USE_PID\tMAX_USE_CPU_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder( line);
        }
        this.writeFile(filePath, sb.toString(), true);
    }

    /**
     * Follows the same pattern as wirteCPULog, but for system_mem files. The header's eight
     * columns line up with the row built at the end of setMem.
     */
    private void wirteMemLog(StringBuilder line,  String fileName) {
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/system_mem/";
        UtilFile.createDirs(dirPath);
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("INFO_TIME\tTOTAL_MEM_USAGE\tMAX_USE_PID\tMAX_USE_MEM_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder( line);
        }
        this.writeFile(filePath, sb.toString(), true);
    }

    /**
     * Three-column variant (time, current handles, maximum handles) used by setServerHandle. It
     * has the same header-on-create rule.
     */
    private void wirteServerHandleLog(StringBuilder line, String fileName) {
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/serverHandle/";
        UtilFile.createDirs(dirPath);
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirteServerHandleLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("INFO_TIME\tCURRENT_HANDLES\tMAX_HANDLES\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder( line);
        }
        this.writeFile(filePath, sb.toString(), true);
    }

    /**
     * Hands back the static entityCpu object itself, not a copy, so later setCpu calls change what
     * the caller holds.
     */
    public Map<String, Object> getCpu() {
        return buildResult(1, "get cpu info success", entityCpu);
    }

    private static EntityMemory entityMemory = new EntityMemory();
    private static boolean memSigar = false;

    /**
     * Fills entityMemory with overall memory and swap usage as fractions of 1, plus the biggest
     * process, then appends a system_mem row and pushes MemPacketHandler. On Windows, OSHI
     * supplies the totals and swap is reported as 0; on other systems the figures come from
     * /proc/meminfo and maxMemPid.sh. A missing /proc/meminfo, a missing script, an empty reply or
     * a short row each return before anything is sent. Exceptions inside the parsing try fall
     * through to the log write and the push.
     */
    public void setMem() {
        if (SystemUtils.IS_OS_WINDOWS) {
            memSigar = false;

            HardwareAbstractionLayer hal = new SystemInfo().getHardware();
            GlobalMemory memory = hal.getMemory();
            entityMemory.setTime(System.currentTimeMillis() / 1000);

            Long available = memory.getAvailable();
            // Converts bytes to MiB by dividing by 1048576 (1024 * 1024).
            Long availablemb = available / 1048576;
            Long total = memory.getTotal();
            Long totalmb = total / 1048576;

            // The used share is rounded half-up to two decimals: 16384 MiB total with 4096
            // available gives 12288 / 16384 = 0.75. A zero total makes BigDecimal.divide throw
            // ArithmeticException, which is not caught in this method.
            BigDecimal divide = new BigDecimal(totalmb - availablemb).divide(new BigDecimal(totalmb), 2, RoundingMode.HALF_UP);

            entityMemory.setMemUsage(Double.parseDouble(divide.toString()));
            entityMemory.setSwapUsage(0.0);
            if (UtilProperties.getInstance().get("memProcessInfo", "1").equals("1")) {
                try {
                    WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopMemProcessByWMI();
                    if (processInfo != null){
                        entityMemory.setMaxPid(String.valueOf(processInfo.getPid()));
                        entityMemory.setMaxProcessName(processInfo.getProcessName());
                        entityMemory.setMaxProcessPath(processInfo.getPath());
                        // Stored as a two-decimal string without a % sign. The Linux branch, by
                        // contrast, stores ps's %MEM value with a % suffix.
                        double useMem = processInfo.getMem() / totalmb;
                        String formatted = String.format("%.2f", useMem);
                        entityMemory.setMaxUsage(formatted);
                        SystemLogCollectUtil.addMemServerInfo(entityMemory);
                    }
                    else{
                        entityMemory.setIsOA(0);
                    }
                } catch (Exception e) {
                    logger.error("获取CPU进程信息异常", e);
                }
            }else{
                entityMemory.setIsOA(0);
            }
        } else {
            File fileProcMemInfo = new File("/proc/meminfo");
            if (!fileProcMemInfo.exists()) {
                String msg = "get memory info failed: /proc/meminfo file not exists";
                logger.error(msg);
                memSigar = true;
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            InputStreamReader inputs = null;
            BufferedReader buffer = null;
            try {
                inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
                buffer = new BufferedReader(inputs);
                String line = "";
                while (true) {
                    line = buffer.readLine();
                    if (line == null) {
                        break;
                    }

                    // Each line such as "MemTotal:  12345 kB" is split at its first colon. The
                    // value has "kB" removed and is trimmed, so MemTotal maps to "12345". Lines
                    // without a colon are skipped.
                    int beginIndex = 0;
                    int endIndex = line.indexOf(":");
                    if (endIndex != -1) {
                        String key = line.substring(beginIndex, endIndex);
                        beginIndex = endIndex + 1;
                        endIndex = line.length();
                        String memory = line.substring(beginIndex, endIndex);
                        String value = memory.replace("kB", "").trim();
                        map.put(key, value);
                    }
                }
                // Usage counts buffers, page cache and reclaimable slab as free memory. With
                // MemTotal 8000000, MemFree 1000000, Buffers 200000, Cached 2000000 and
                // SReclaimable 300000, it is (7000000 - 2500000) / 8000000 = 0.5625. If a key is
                // missing, map.get returns null and toString throws; the catch below logs it.
                long memTotal = Long.parseLong(map.get("MemTotal").toString());
                long memFree = Long.parseLong(map.get("MemFree").toString());
                long memused = memTotal - memFree;
                long buffers = Long.parseLong(map.get("Buffers").toString());
                long cached = Long.parseLong(map.get("Cached").toString());
                long sreclaimable = Long.parseLong(map.get("SReclaimable").toString());
                double memUsage = (double) (memused - buffers - cached - sreclaimable) / memTotal;


                long swapTotal = Long.parseLong(map.get("SwapTotal").toString());
                long swapFree = Long.parseLong(map.get("SwapFree").toString());
                double swapUsage = 0;
                if (swapTotal != 0) {
                    //如果没有交换分区 swapTotal都为0
                    swapUsage = (double) (swapTotal - swapFree) / swapTotal;
                }

                logger.info("get memory info from /proc/meninfo file");
                logger.info("get memory info mem usage {}", memUsage);
                logger.info("get memory info swap usage {}", swapUsage);

                entityMemory.setMemUsage(memUsage);
                entityMemory.setSwapUsage(swapUsage);
                entityMemory.setTime(System.currentTimeMillis() / 1000);
                String shellPath = helperRobot.getRobotRootPath() + "/shell/maxMemPid.sh";
                File shell = new File(shellPath);
                if (!shell.exists()) {
                    logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                    return;
                }
                // maxMemPid.sh prints the first data row of ps -eo pid,user,pmem,rss,args sorted
                // by descending %MEM. Column 0 is therefore the PID and column 2 the %MEM.
                line = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("sh", shellPath), null, "", 3000, "get max mem pid");
                if (UtilString.isEmpty(line)) {
                    return;
                }
                line = line.trim();
                String[] strs = line.split("\\s+");
                int len = strs.length;
                // Fewer than five fields means there is no full row. The method returns from
                // inside the try, so the finally closes the reader but no log row or packet is
                // produced.
                if (len < 5) {
                    return;
                }
                entityMemory.setMaxPid(strs[0]);

                // Uses SystemLogCollectUtil's own parser, not parseProcessInfoRobust from this
                // class, and receives that class's ProcessInfo type.
                SystemLogCollectUtil.ProcessInfo processInfo = SystemLogCollectUtil.parseProcessInfoRobust(line);
                entityMemory.setMaxProcessName(processInfo.getProcessName());
                entityMemory.setMaxProcessPath(processInfo.getFullPath());
                entityMemory.setMaxUsage(strs[2] + "%");
                SystemLogCollectUtil.addMemServerInfo(entityMemory);
            } catch (Exception e) {
                String msg = "get memory info from /proc/meninfo file error";
                logger.error(msg, e);
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                    if (inputs != null) {
                        inputs.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Shared by both branches. The percentage is truncated as in the CPU row, so 0.5625 prints
        // as 56%. Errors here are swallowed without logging.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 日期格式化--天
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            String infoTime = sdf.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(infoTime).append("\t");
            sb.append((int)(entityMemory.getMemUsage() * 100)).append("%").append("\t");
            sb.append(entityMemory.getMaxPid()).append("\t");
            sb.append(entityMemory.getMaxUsage()).append("\t");
            sb.append(entityMemory.getMaxProcessName()).append("\t");
            sb.append(entityMemory.getMaxServer()).append("\t");
            sb.append(entityMemory.getMaxProcessPath()).append("\t");
            sb.append(entityMemory.getIsOA()).append("\r\n");
            String fileName = "system_mem_" + sdfDay.format(date) + ".log";
            wirteMemLog(sb, fileName);
        } catch (Exception e) {
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "MemPacketHandler", entityMemory);
    }

    public Map<String, Object> getMem() {
        return buildResult(1, "get memory info success", entityMemory);
    }

    /**
     * Rebuilt on every setIOInfo call: it is cleared first, then gets one entry per device.
     * getIOInfo hands out this same list.
     */
    private static List<EntityIOInfo> entityIOInfos = new ArrayList<EntityIOInfo>();
    /**
     * Set true when iostat cannot be run or produces nothing usable.
     */
    private static boolean ioSigar = false;
    /**
     * Supplies the Windows per-disk read and write rates. As an instance field of the singleton,
     * it is kept across calls.
     */
    private DiskSpeedDataCollector.DiskSpeedCollector collector = new DiskSpeedDataCollector.DiskSpeedCollector();

    /**
     * Builds one EntityIOInfo per disk with read and write rates and pushes the list as
     * IoPacketHandler. On Windows the rates come from DiskSpeedDataCollector and wait is reported
     * as 0. On other systems, ioinfo.sh runs a single one-second iostat report (-y drops the
     * since-boot report). Every device row then gets the same CPU iowait figure, taken from the
     * report's avg-cpu block.
     */
    public void setIOInfo() {
        if (SystemUtils.IS_OS_WINDOWS) {
            entityIOInfos.clear();
            List<DiskSpeedDataCollector.DiskSpeedData> speeds = collector.getAllDiskSpeeds();
            long currentTime = System.currentTimeMillis() / 1000;
            for (DiskSpeedDataCollector.DiskSpeedData speed : speeds) {
                EntityIOInfo entityIOInfo = new EntityIOInfo();
                entityIOInfo.setTime(currentTime);
                entityIOInfo.setDevice(speed.getDiskName());
                entityIOInfo.setRead(speed.getReadSpeedKBps());
                entityIOInfo.setWrite(speed.getWriteSpeedKBps());
                entityIOInfo.setWa(0.0);
                entityIOInfos.add(entityIOInfo);
            }
            SendMsgProcessor.getInstance().sendDataToServer("server", "IoPacketHandler", entityIOInfos);
        } else {
            String shellPath = helperRobot.getRobotRootPath() + "/shell/ioinfo.sh";
            File shell = new File(shellPath);
            if (!shell.exists()) {
                logger.error("setIOInfo result error , shellPath not exists : {} ", shellPath);
                ioSigar = true;
                return;
            }

            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);

            // The reply is split on the same "#monitor#" marker that is handed to the shell
            // runner, and each piece is handled as one output line.
            String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000, "setIOInfo");
            // Output that mentions iostat is treated as an error message rather than a report, for
            // example the shell reporting that the command is not found.
            if (UtilString.isEmpty(result) || result.contains("iostat")) {
                logger.error("setIOInfo error ,result is empty or no Permissions：" + result);
                ioSigar = true;
                return;
            }
            double wa = parseIOWait(result);
            String[] lines = result.split("#monitor#");
            logger.debug("setIOInfo temps lines.length: {} ", lines.length);
            boolean start = false;
            entityIOInfos.clear();
            long currentTime = System.currentTimeMillis() / 1000;
            // Parsing begins after the first line that starts with "Device", so neither the header
            // row nor the avg-cpu block above it is read as a device.
            int index = 0;
            int len = lines.length;
            for (int i = 0; i < len; i++) {
                String line = lines[i];
                if (start && !StringUtils.isEmpty(line)) {
                    String[] temps = line.split("\\s+");
                    // Only rows with exactly six fields count: device, tps, kB_read/s, kB_wrtn/s,
                    // kB_read and kB_wrtn. The script cuts eight-column rows down to these, so
                    // temps[2] and temps[3] are the per-second kB rates.
                    if (temps != null && temps.length == 6) {
                        EntityIOInfo entityIOInfo = new EntityIOInfo();
                        entityIOInfo.setTime(currentTime);
                        entityIOInfo.setDevice(temps[0]);
                        entityIOInfo.setRead(UtilString.toDouble(temps[2]));
                        entityIOInfo.setWrite(UtilString.toDouble(temps[3]));
                        entityIOInfo.setWa(wa);

                        // A row whose read or write rate is above 1,000,000 kB/s is logged and
                        // left out of the list.
                        if (entityIOInfo.getRead() > 1000000 || entityIOInfo.getWrite() > 1000000) {
                            logger.info("dev:>1000000,read:{},write:{}", entityIOInfo.getRead(), entityIOInfo.getWrite());
                        } else {
                            entityIOInfos.add(entityIOInfo);
                        }
                    }
                } else if (line.startsWith("Device")) {
                    index++;
                    if (index == 1) {
                        start = true;
                    }
                }
            }
            SendMsgProcessor.getInstance().sendDataToServer("server", "IoPacketHandler", entityIOInfos);
        }
    }

    /**
     * 解析iostat输出中的I/O wait值
     * @param result iostat命令的完整输出
     * @return I/O等待时间百分比 (%wio)
     */
    private double parseIOWait(String result) {
        // Finds the first line that starts with "avg-cpu:" and reads the fourth number on the
        // following line, which is %iowait. For "0.00 0.00 0.90 0.00 0.00 99.10" it returns 0.00.
        // Empty output, a missing block, too few fields or a non-numeric value all give 0.0.
        if (StringUtils.isEmpty(result)) {
            return 0.0;
        }

        String[] lines = result.split("#monitor#");
        // 按行分割后，找到 avg-cpu: 行
        int len = lines.length - 1;
        for (int i = 0; i < len; i++) {
            if (lines[i].trim().startsWith("avg-cpu:")) {
                // 取下一行的数据：如 "             0.00    0.00    0.90    0.00    0.00   99.10"
                String dataLine = lines[i + 1].trim();
                if (StringUtils.isNotEmpty(dataLine)) {
                    // 按空白字符split，I/O wait 是第4个字段
                    String[] temps = dataLine.split("\\s+");
                    if (temps.length >= 4) {
                        try {
                            return Double.parseDouble(temps[3]);
                        } catch (NumberFormatException e) {
                            logger.error("parseIOWait error, dataLine: {}", dataLine);
                        }
                    }
                }
            }
        }
        return 0.0;
    }

    public Map<String, Object> getIOInfo() {
        return buildResult(1, "get io info success", entityIOInfos);
    }

    private static long maxCache = 0;
    private static long curCache = 0;

    /**
     * 获取最大的文件句柄数
     *
     * @return
     */
    private long getMaxFileHandler() {
        // /proc/sys/fs/file-max
        File fileProcMemInfo = new File("/proc/sys/fs/file-max");
        // A missing file is only warned about. The open below then throws, and the catch turns
        // that into 0. The file holds one number, the system-wide handle limit, on its first line.
        if (!fileProcMemInfo.exists()) {
            String msg = "get MaxFileHandler info failed: /proc/sys/fs/file-max";
            logger.warn(msg);
        }
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("get MaxFileHandler info {}", line);
            return UtilString.toLong(line.trim());
        } catch (Exception e) {
            String msg = "get MaxFileHandler info from /proc/meninfo file error";
            logger.error(msg, e);
            return 0;
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取当前文件句柄数
     *
     * @return
     */
    private long getCurFileHandler() {
        // currentFileHandlers.sh is not among the scripts the constructor writes, so this returns
        // 0 unless the file already exists. When it does, the script's whole output is converted
        // with UtilString.toLong.
        String shellPath = helperRobot.getRobotRootPath() + "/shell/currentFileHandlers.sh";
        File shell = new File(shellPath);
        if (!shell.exists()) {
            logger.error("getCurFileHandler result error , shellPath not exists : {} ", shellPath);
            return 0;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "", 10000, "getCurFileHandler");
        return UtilString.toLong(result);
    }

    /**
     * 服务器句柄
     */
    public void setServerHandle() {
        // Linux only. Reads /proc/sys/fs/file-nr, logs a daily serverHandle row and pushes
        // ServerHandlePacketHandler. Windows, a missing file, an empty line or fewer than three
        // fields all return without sending. A read error is logged, and the previous sample is
        // still logged and sent.
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        // /proc/sys/fs/file-nr
        File fileProcFileNr = new File("/proc/sys/fs/file-nr");
        if (!fileProcFileNr.exists()) {
            logger.warn("get server handle info failed: /proc/sys/fs/file-nr file not exists");
            return;
        }
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcFileNr));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("get server handle info from /proc/sys/fs/file-nr {} ", line);
            if (UtilString.isEmpty(line)) {
                return;
            }
            // file-nr holds three numbers, for example "3520 0 1000000": allocated handles,
            // allocated-but-unused handles, and the system maximum. The first and third are kept.
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3) {
                logger.error("parse server handle info error, parts length < 3, line: {}", line);
                return;
            }
            entityServerHandle.setTime(System.currentTimeMillis() / 1000);
            // 第一个参数：已分配的文件句柄数量
            // 第二个参数：虽然已经分配但是仍然未被使用的文件句柄数量（该值一般接近0）
            // 第三个参数：最大文件句柄数量
            entityServerHandle.setCurrentHandles(UtilString.toLong(parts[0]));
            entityServerHandle.setMaxHandles(UtilString.toLong(parts[2]));
        } catch (Exception e) {
            logger.error("get server handle info from /proc/sys/fs/file-nr error", e);
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception e) {
            }
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 日期格式化--天
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
            // The row time and the file's day come from the stored sample time. After a failed
            // read, the previous sample's time is therefore reused.
            Date date = new Date(entityServerHandle.getTime() * 1000);
            String infoTime = sdf.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(infoTime).append("\t");
            sb.append(entityServerHandle.getCurrentHandles()).append("\t");
            sb.append(entityServerHandle.getMaxHandles()).append("\r\n");
            String fileName = "serverHandle_" + sdfDay.format(date) + ".log";
            wirteServerHandleLog(sb, fileName);
        } catch (Exception e) {
            logger.error("wirteServerHandleLog error", e);
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "ServerHandlePacketHandler", entityServerHandle);
    }

    private static EntityLoginUsers entityLoginUsers = new EntityLoginUsers();

    public Map<String, Object> getLoginUsers() {
        return buildResult(1, "get login users info success", entityLoginUsers);
    }

    /**
     * Counts the lines of who output as logged-in sessions. There is no OS check; the method
     * depends only on loginUsers.sh existing, and the reply is converted with UtilString.toInt.
     */
    public void setLoginUsers() {
        String shellPath = helperRobot.getRobotRootPath() + "/shell/loginUsers.sh";
        File shell = new File(shellPath);
        if (!shell.exists()) {
            logger.error("setLoginUsers result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "", 3000, "setLoginUsers");
        entityLoginUsers.setTime(System.currentTimeMillis() / 1000);
        entityLoginUsers.setLoginUsers(UtilString.toInt(result));
        SendMsgProcessor.getInstance().sendDataToServer("server", "UserPacketHandler", entityLoginUsers);
    }

    private static EntityUsePorts entityUsePorts = new EntityUsePorts();

    public Map<String, Object> getUsePorts() {
        return buildResult(1, "get ports info success", entityUsePorts);
    }

    /**
     * userPorts.sh counts every TCP socket that ss -tan lists, in any state, after dropping the
     * header line, so listening sockets are included.
     */
    public void setUsePorts() {
        String shellPath = helperRobot.getRobotRootPath() + "/shell/userPorts.sh";
        File shell = new File(shellPath);
        if (!shell.exists()) {
            logger.error("setUsePorts result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "", 3000, "setUsePorts");
        entityUsePorts.setTime(System.currentTimeMillis() / 1000);
        entityUsePorts.setUsePorts(UtilString.toInt(result));
        SendMsgProcessor.getInstance().sendDataToServer("server", "PortsPacketHandler", entityUsePorts);
    }

    private static EntityThreads entityThreads = new EntityThreads();

    public Map<String, Object> getThreads() {
        return buildResult(1, "get thread total info success", entityThreads);
    }

    private static boolean threadSigar = false;

    /**
     * On Windows, the figure is OSHI's process count, not a thread count. It goes into a new local
     * EntityThreads that shadows the static field, so the static field keeps its last non-Windows
     * value for getThreads. On other systems, userThreads.sh counts ps -eLf rows, one per thread,
     * minus the header.
     */
    public void setThreads() {
        if (SystemUtils.IS_OS_WINDOWS) {
            EntityThreads entityThreads = new EntityThreads();
            if (SystemUtils.IS_OS_WINDOWS) {
                SystemInfo systemInfo = new SystemInfo();
                OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
                // 获取进程数量
                int processCount = operatingSystem.getProcessCount();
                entityThreads.setThreads(processCount);
                entityThreads.setTime(System.currentTimeMillis() / 1000);

                SendMsgProcessor.getInstance().sendDataToServer("server", "ThreadsPacketHandler", entityThreads);
                return;
            }
        }
        String shellPath = helperRobot.getRobotRootPath() + "/shell/userThreads.sh";
        File shell = new File(shellPath);
        if (!shell.exists()) {
            logger.error("setThreads result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "setThreads");
        entityThreads.setThreads(UtilString.toInt(result));
        entityThreads.setTime(System.currentTimeMillis() / 1000);
        SendMsgProcessor.getInstance().sendDataToServer("server", "ThreadsPacketHandler", entityThreads);
    }

    private static List<EntityNetInfo> entityNetInfos = new ArrayList<EntityNetInfo>();
    private static boolean netSigar = false;

    /**
     * Reads per-interface receive and transmit rates from the Average block of a one-second sar -n
     * DEV run and pushes the list as NETPacketHandler. Windows returns without sending. A missing
     * script or an empty reply sets netSigar and also sends nothing.
     */
    public void setNetInfo() {
        if (SystemUtils.IS_OS_WINDOWS) {
            netSigar = false;
            return;
        }
        String shellPath = helperRobot.getRobotRootPath() + "/shell/netInfo.sh";
        File shell = new File(shellPath);
        if (!shell.exists()) {
            logger.error("setNetInfo result error , shellPath not exists : {} ", shellPath);
            netSigar = true;
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000, "setNetInfo");
        if (UtilString.isEmpty(result)) {
            logger.error("setNetInfo error ,result is empty");
            netSigar = true;
            return;
        }
        String[] lines = result.split("#monitor#");
        logger.debug("setIOInfo temps lines.length: {} ", lines.length);
        long currentTime = System.currentTimeMillis() / 1000;
        boolean start = false;
        entityNetInfos.clear();
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String line = lines[i].trim();
            // Once parsing has started, only rows of nine or ten fields are taken. The fields are
            // "Average:", IFACE, rxpck/s, txpck/s, rxkB/s, txkB/s, rxcmp/s, txcmp/s, rxmcst/s,
            // plus %ifutil in the ten-field form. So temps[1] is the interface, and temps[4] and
            // temps[5] are kB per second.
            if (start) {
                String[] temps = line.split("\\s+");
                if (temps != null && (temps.length == 9)) {
                    logger.debug("temps: {} ", line);
                    String iface = temps[1];
                    double rxkB = UtilString.toDouble(temps[4]);
                    double txkB = UtilString.toDouble(temps[5]);
                    // 1KB = 1024B 字节
                    // 1B = 8bit 比特

                    EntityNetInfo entityNetInfo = new EntityNetInfo();
                    entityNetInfo.setTime(currentTime);
                    entityNetInfo.setIfFace(iface);
                    entityNetInfo.setRxkB(rxkB);
                    entityNetInfo.setTxkB(txkB);
                    entityNetInfos.add(entityNetInfo);

                    logger.debug("temps: rxkB {} txkB {} ", rxkB, txkB);
                }
                // Reads the same fields as the nine-column case, but parses them with
                // Double.parseDouble, which throws NumberFormatException on a non-numeric field.
                // Nothing in this method catches that exception.
                if (temps != null && (temps.length == 10)) {
                    logger.debug("temps: {} ", line);
                    String iface = temps[1];
                    double rxkB = Double.parseDouble(temps[4]);
                    double txkB = Double.parseDouble(temps[5]);
                    // 1KB = 1024B 字节
                    // 1B = 8bit 比特

                    EntityNetInfo entityNetInfo = new EntityNetInfo();
                    entityNetInfo.setTime(currentTime);
                    entityNetInfo.setIfFace(iface);
                    entityNetInfo.setRxkB(rxkB);
                    entityNetInfo.setTxkB(txkB);
                    entityNetInfos.add(entityNetInfo);

                    logger.debug("temps: rxkB {} txkB {} ", rxkB, txkB);
                }
            } else if (!UtilString.isEmpty(line) && (line.startsWith("Average") || line.startsWith("平均"))) {
                // The first Average line is sar's header row for the block; it only switches
                // parsing on, and the data rows follow it. 平均 covers a localized label, although
                // the script sets LC_ALL=C.
                start = true;
            } else {
                // Every line before the Average block sets netSigar, as long as the list is still
                // empty.
                if (entityNetInfos.isEmpty()) {  //数值长度长并，显示异常 Average:        eth16k.18k.29k.
                    netSigar = true;
                }
            }
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "NETPacketHandler", entityNetInfos);
    }

    public Map<String, Object> getNetInfo() {
        return buildResult(1, "get net interface info success", entityNetInfos);
    }

    private static EntityLoadAvg entityLoadAvg = new EntityLoadAvg();

    /**
     * Parses /proc/loadavg, for example "0.07 0.02 0.01 1/83 19835": the 1, 5 and 15 minute
     * averages, runnable/total scheduling entities, and the last PID used. A missing file (as on
     * Windows), an empty line or any field count other than five returns without sending.
     */
    public void setLoadAvg() {
        File fileProcMemInfo = new File("/proc/loadavg");
        if (!fileProcMemInfo.exists()) {
            String msg = "get loadAvg info failed: /proc/loadavg file not exists";
            logger.error(msg);
            return;
        }
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("setEntityLoadAvg /proc/loadavg {} ", line);
            if (UtilString.isEmpty(line)) {
                return;
            }
            String[] strs = line.split("\\s+");
            int len = strs.length;
            if (len != 5) {  //0.07 0.02 0.01 1/83 19835
                return;
            }
            entityLoadAvg.setCurrentTime(System.currentTimeMillis() / 1000);
            entityLoadAvg.setLoadAvg1(UtilString.toDouble(strs[0]));
            entityLoadAvg.setLoadAvg5(UtilString.toDouble(strs[1]));
            entityLoadAvg.setLoadAvg15(UtilString.toDouble(strs[2]));
            entityLoadAvg.setLastPid(UtilString.toInt(strs[4]));
            // "1/83" gives active 1 and total 83. A token without exactly one slash leaves both
            // values as they were.
            String[] tmps = strs[3].split("/");  //1/83
            if (tmps.length == 2) {
                entityLoadAvg.setActive(UtilString.toInt(tmps[0]));
                entityLoadAvg.setTotal(UtilString.toInt(tmps[1]));
            }
        } catch (Exception e) {
            logger.error("setEntityLoadAvg error ", e);
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception e) {
            }
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "LoadavgPacketHandler", entityLoadAvg);
    }

    /**
     * Summarizes every filesystem root from File.listRoots. It pushes the EntityDisk list as
     * DiskSpacePacketHandler and also returns the same figures as a string of
     * name:total:used:free@ groups in MiB. Roots reporting a total of 0 are left out of both.
     */
    public Map<String, Object> getDiskSpace() {
        logger.info("检测磁盘空间");
        List<EntityDisk> entityDisks = new ArrayList<>();
        Map<String, Integer> result = new HashMap<String, Integer>(1);
        StringBuffer diskInfo = new StringBuffer();
        File[] file = File.listRoots();
        for (File file1 : file) {
            // The name is the part before the first colon, so "C:\" becomes C on Windows, while
            // Linux's "/" stays "/".
            String devName = file1.toPath().toString().split(":")[0];
            // Converts bytes to MiB by integer division. The long passes through a string into
            // Integer.parseInt, which throws NumberFormatException if a root exceeds
            // Integer.MAX_VALUE MiB.
            int total = Integer.parseInt((file1.getTotalSpace() / 1024 / 1024) + "");
            int unused = Integer.parseInt((file1.getFreeSpace() / 1024 / 1024) + "");
            if (total != 0) {
                int used = (total - unused);
                // For example, total 476000 and free 176000 append C:476000:300000:176000@.
                diskInfo.append(devName + ":" + total + ":" + used + ":" + unused);
                diskInfo.append("@");
                EntityDisk entityDisk = new EntityDisk();
                entityDisk.setUsed(used);
                entityDisk.setTotal(total);
                entityDisk.setUnused(unused);
                entityDisk.setShellPath(devName);
                entityDisks.add(entityDisk);
            }
        }
        logger.info("DISKINFO:" + JSONObject.toJSONString(entityDisks));
        SendMsgProcessor.getInstance().sendDataToServer("server", "DiskSpacePacketHandler", entityDisks);
        return buildResult(1, "get diskSpace succeed", diskInfo.toString());
    }

    /**
     * 创建shell
     *
     * @param path
     * @param cont
     */
    private void createShell(String path, String cont) {
        // Overwrites the file at path with cont. IOExceptions are dropped without logging.
        File shell = new File(path);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write(cont);
            bw.flush();
            bw.close();
        } catch (IOException e1) {
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * 获取匹配的配置
     *
     * @param configMatch        匹配正则表达式
     * @param configMatchReplace 匹配正则表达式替换
     * @param configMatchSplit   分割正则表达式
     * @param filePath           文件路径
     * @param fileType           文件类型 1：properties 2：yaml 3: xml 4:普通文件（单行配置）
     * @return
     */
    public String getConfigValue(String configMatch, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit, String filePath, int fileType) {
        // Dispatches on fileType to the properties, YAML or XML helper. For type 4, it scans the
        // file line by line and returns capture group 1 of the first line where configMatch finds
        // a match, so that pattern needs at least one group. Unknown types and no match return
        // null.
        File configFileEntity = new File(filePath);
        if (fileType == 1) {
            return PropUtil.getProperties(filePath, configMatch);
        } else if (fileType == 2) {
            // The helper's result is cast to String, so a non-string value at that key throws
            // ClassCastException.
            return (String) YamlUtil.getProperty(filePath, configMatch);
        } else if (fileType == 3) {
            return ModifyConfigUtil.getXmlConfigValue(filePath, configMatch);
        } else if (fileType == 4) {
            List<String> lines = FileUtil.getLineContend(configFileEntity, null);
            for (String line : lines) {
                String rs = this.matchingToString(line, configMatch);
                if (rs != null) {
                    return rs;
                }
            }
        }
        return null;
    }

    /**
     * Builds the result map for modifyConfig: msg plus a Boolean status, unlike the integer status
     * in buildResult.
     */
    private Map<String, Object> toRs(String msg, Boolean status) {
        Map<String, Object> rs = new HashMap<String, Object>();
        rs.put("msg", msg);
        rs.put("status", status);
        return rs;
    }

    /**
     * 修改配置
     *
     * @param value
     * @param configMatch        匹配正则表达式
     * @param configMatchReplace 匹配正则表达式替换
     * @param configMatchSplit   分割正则表达式
     * @param filePath           文件路径
     * @param fileType           文件类型 1：properties 2：yaml 3: xml 4:普通文件（单行配置）
     * @param configVerify       数据验证正则表达式
     */
    public Map<String, Object> modifyConfig(String value, String configMatch, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit, String filePath, int fileType, String configVerify) {
        // Backs the file up, validates value, writes it with the helper for fileType, and copies
        // the backup back on any exception.
        File configFileEntity = new File(filePath);
        // The backup goes under <app path>/configTmp. Its name is the absolute path with every /
        // and \ turned into _, plus "." and the current millis, so /opt/app/a.properties becomes
        // _opt_app_a.properties.<millis>. If the backup fails, the method returns before any
        // change.
        File configFileEntityBak = new File(RuntimeUtil.getAppPath() + File.separator + "configTmp" + File.separator + configFileEntity.getAbsolutePath().replace("/", "_").replace("\\", "_") + "." + System.currentTimeMillis());
        try {
            FileUtils.copyFile(configFileEntity, configFileEntityBak);
        } catch (IOException e1) {
            logger.error("{} 备份失败", configFileEntity);
            e1.printStackTrace();
            return toRs("修改配置失败,备份失败", false);
        }
        try {
            // configVerify must match the whole value (Matcher.matches), and a blank pattern
            // accepts anything. A rejected value leaves the file untouched.
            if (StringUtils.isNotEmpty(configVerify)) {
                if (!matching(value, configVerify)) {
                    logger.error("修改配置失败,数据验证错误");
                    return toRs("修改配置失败,数据验证错误", false);
                }
            }

            if (fileType == 1) {
                PropUtil.writeProperties(filePath, configMatch, value);
            } else if (fileType == 2) {
                YamlUtil.setProperty(filePath, configMatch, value);
            } else if (fileType == 3) {
                ModifyConfigUtil.setXmlConfigValue(filePath, configMatch, value);
            } else if (fileType == 4) {
                List<String> lines = FileUtil.getLineContend(configFileEntity, null);
                List<String> writeLines = new ArrayList<String>();
                for (String line : lines) {
                    // Type 4 rewrite: within the first match on each line, the text of group 1 is
                    // replaced by value, and then that whole match is replaced in the line. For
                    // line port=8080, pattern port=(\d+) and value 9090, the line becomes
                    // port=9090. String.replace is literal and replaces every occurrence, so
                    // repeated copies of the group text inside the match, or of the match on the
                    // line, all change.
                    Matcher m = this.matchingToMatch(line, configMatch);
                    if (m != null) {
                        String wholeMatch = m.group();//整的元素
                        String firstGroup = m.group(1);//第一个括号
                        String replacedMatch = wholeMatch.replace(firstGroup, value);
                        String rsLine = line.replace(wholeMatch, replacedMatch);
                        writeLines.add(rsLine);
                    } else {
                        writeLines.add(line);
                    }
                }
                FileUtil.writeToFile(filePath, writeLines);
            }
            FileUtil.power(configFileEntity);
            return toRs("", true);
        } catch (Exception e) {
            // Any failure restores the backup copy, including a helper error or a group 1 that did
            // not take part in the match (whose null text makes replace throw).
            logger.error("{} 修改失败,还原", configFileEntity);
            e.printStackTrace();
            try {
                FileUtils.copyFile(configFileEntityBak, configFileEntity);
            } catch (Exception e1) {
                logger.error("{} 还原失败", configFileEntity);
                e1.printStackTrace();
                return toRs("修改配置失败,还原失败", false);
            }

            return toRs("修改配置失败,已还原", false);
        }

    }

    /**
     * 查询应用信息
     *
     * @return: java.lang.String
     */
    public String collectLocalData() {
        // For each known server, lists every jar in WEB-INF/lib whose name contains
        // "e-monitor-api". It writes one record per jar: ip,serverDir,jarName,lastModified,length.
        // Each record ends with the two characters backslash and n, not a newline. A null server
        // list, or a lib directory that cannot be listed, contributes nothing.
        StringBuffer rs = new StringBuffer();
        // This local formatter has the same pattern as the shared static SIMPLE_DATE_FORMAT and
        // shadows it inside this method.
        DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
        if (serverInfos == null) {
            return rs.toString();
        }
        for (ServerInfo serverInfo : serverInfos) {
            String filePath = serverInfo.getRootdir() + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
            File libPath = new File(filePath);
            if (libPath.exists() && libPath.isDirectory()) {
                File[] jars = libPath.listFiles();
                if (jars == null) {
                    continue;
                }
                for (File jarFile : jars) {
                    if (jarFile.getName().contains("e-monitor-api")) {
                        rs.append(serverInfo.getMachineInfo().getIp())
                                .append(",").append(serverInfo.getServerDir())
                                .append(",").append(jarFile.getName())
                                .append(",").append(SIMPLE_DATE_FORMAT.format(Long.valueOf(jarFile.lastModified())))
                                .append(",").append(jarFile.length()).append("\\n");
                    }

                }

            }
        }
        return rs.toString();
    }

    /**
     * Epoch millis of the last kafka truncation. Because it is static, the six-hour gap (6 * 60 *
     * 60 * 1000 = 21,600,000 ms) holds across all calls in this JVM, and the first call always
     * runs.
     */
    private static long lastExecutionTime = 0;

    /**
     * 执行清理操作--定时清理。
     *
     * @param timeDiff 日期边界
     *  清理日志
     * @return: boolean
     */
    public boolean doClear(Long timeDiff, String fileName, String logPath, String serverName, String warringClear) {
        // Cleans one log directory and returns true when something was handled. The steps run in
        // this order: skip a path that is not a directory; truncate kafka logs at most once per
        // six hours; handle the performance (性能) case and return; remove runtime folders beside a
        // logs directory; handle gateway paths and return; otherwise select files from logPath
        // with a FileFilter and delete or empty them. In these filter lambdas, returning true puts
        // the file into the list that is then deleted or emptied.
        boolean rs = false;
        //判断路径是不是文件夹，若不是则跳过该路径
        File logPathFile = new File(logPath);
        if (!logPathFile.isDirectory()) {
            return rs;
        }
        //与一般的清空日志不同，定义在 清空日志的前面
        if (logPath.contains("kafka")) {
            // 获取当前时间戳
            long currentTime = System.currentTimeMillis();

            // 如果距离上次执行不足6小时，则不执行kafka清理操作
            if (currentTime - lastExecutionTime < (6 * 60 * 60 * 1000)) {
                logger.info("清理kafka操作在6小时内已执行过，跳过本次执行。");
            } else {
                logger.info("开始清理kafka");
                // Only entries whose names contain "log" are touched. Regular files ending in log
                // are truncated to zero length, and directories containing "log-sys-" are removed
                // with everything under them.
                for (File file : logPathFile.listFiles()) {
                    if (file.getName().contains("log")) {
                        if (file.isFile() && file.getName().endsWith("log")) {
                            try (FileWriter writer = new FileWriter(file.getPath())) {
                                writer.write(""); // 清空文件内容
                                logger.info("清空kafka日志文件: " + file.getPath());
                            } catch (IOException e) {
                                logger.info("清空kafka日志文件时出现错误：" + e.getMessage());
                            }
                        } else if (file.isDirectory() && file.getName().contains("log-sys-")) {
                            // 删除文件夹及其下所有内容
                            deleteFolder(file);
                        }
                    }
                }
                logger.info("清理完毕kafka");
                // The KafkaRestartHandler message carries entityCpu as its payload. The timestamp
                // is updated only after a cleaning pass.
                SendMsgProcessor.getInstance().sendDataToServer("server", "KafkaRestartHandler", entityCpu);
                // 更新上次执行时间为当前时间
                lastExecutionTime = currentTime;
            }
        }

        // The cutoff timeDiff, in epoch millis, is turned into a local calendar date by formatting
        // and reparsing it. The dated-name checks below compare against this date, while the
        // creation-time checks compare raw millis.
        LocalDate timeDiffLocalDate = LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(timeDiff), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // When conf/systemSetting.properties exists, performance data is taken from
        // <appLogPath>/applog instead of the given logPath. This branch returns true once it
        // finishes.
        if ("性能".equals(fileName)) {
            String systemSettingFileName = helperRobot.getRobotRootPath() + File.separator + "conf" + File.separator + "systemSetting.properties";
            File file = new File(systemSettingFileName);
            if (file.exists()) {
                Properties properties = PropUtil.getProperties(new File(systemSettingFileName));
                String appLogPath = properties.getProperty("appLogPath");
                logPath = appLogPath + File.separator + "applog";
            }
            String memlog = logPath + "/mem/";
            File directory = new File(memlog);
            if (directory.exists() && directory.isDirectory()) {
                // 获取目录下所有文件
                File[] files = directory.listFiles();
                if (files != null) {
                    // 遍历文件夹下的文件，并根据文件名包含的日期进行匹配
                    Arrays.stream(files).filter(File::isFile).forEach(file1 -> {
                        String fileName1 = file1.getName();
                        LocalDate fileLocalDate;
                        // Characters 4 to 13 of the name must form a yyyy-MM-dd date, that is, the
                        // date follows a four-character prefix. Shorter or differently shaped
                        // names are skipped through the catch. A file is deleted only if its date
                        // is before the cutoff day.
                        try {
                            // 提取文件名中的日期部分
                            String fileDate = fileName1.substring(4, 14);
                            // 将日期字符串解析为LocalDate对象
                            fileLocalDate = LocalDate.parse(fileDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                        } catch (Exception e) {
                            return;
                        }
                        // 检查文件名中包含的日期是否在时间差之前
                        if (fileLocalDate.isBefore(timeDiffLocalDate)) {
                            // 删除文件
                            file1.delete();
                            System.out.println("文件 " + fileName1 + " 已删除。");
                        }
                    });
                }
            }
            String thread = logPath + "/thread/";
            File threadFile = new File(thread);
            if (threadFile.exists() && threadFile.isDirectory()) {
                // 获取目录下所有文件夹
                File[] folders = threadFile.listFiles(File::isDirectory);
                // 定义日期格式化器
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (folders != null) {
                    // Only folders named exactly yyyy-MM-dd are considered. A folder dated before
                    // the cutoff day is deleted recursively; the cutoff day itself is kept.
                    for (File folder : folders) {
                        String folderName = folder.getName();
                        // 解析文件夹名称为 LocalDate
                        LocalDate folderDate;
                        try {
                            folderDate = LocalDate.parse(folderName, formatter);
                        } catch (Exception e) {
                            continue;
                        }

                        // 判断文件夹是否在 timeDiffLocalDate 之前
                        if (folderDate.isBefore(timeDiffLocalDate)) {
                            // 删除文件夹以及其内部的所有文件
                            deleteFolder(folder);
                            System.out.println("文件夹 " + folderName + " 已删除。");
                        }
                    }
                }
            }
            return true;
        }

        try {
            // 如果路径以 "logs" 结尾，并且存在对应的 runtime 文件夹，则删除 runtime 文件夹内的内容
            if (logPath != null && logPath.endsWith("logs")) {
                // For a path ending in logs, <parent>/bin/runtime and <parent>/runtime are both
                // removed with their contents whenever they exist, without any age test.
                File parentDir = new File(logPath).getParentFile();
                if (parentDir != null) {
                    File runtimeDir = new File(parentDir, "bin" + File.separator + "runtime");
                    if (runtimeDir.exists() && runtimeDir.isDirectory()) {
                        deleteFolder(runtimeDir); // 递归删除 runtime 文件夹及其内容
                        logger.info("删除runtime目录及其内容: " + runtimeDir.getPath());
                    }
                    // A child name with a leading separator is still resolved under parentDir,
                    // giving <parent>/runtime.
                    runtimeDir = new File(parentDir, File.separator + "runtime");
                    if (runtimeDir.exists() && runtimeDir.isDirectory()) {
                        deleteFolder(runtimeDir); // 递归删除 runtime 文件夹及其内容
                        logger.info("删除runtime目录及其内容: " + runtimeDir.getPath());
                    }
                }
            }
            // Gateway paths clean <logPath>/logs/ instead of logPath itself, and return true
            // whether or not that folder exists.
            if (logPath.contains("gateway")) {
                String newLogPath = logPath + "/logs/"; // 添加 /logs/ 到原始目录路径之后
                File logPathFile2 = new File(newLogPath);
                if (logPathFile2.isDirectory()) {
                    // Selects every gateway.log file, every catalina.out of at least 1 GiB, and
                    // otherwise files created before timeDiff whose lowercase name contains log,
                    // .zip or .gz.
                    File[] logFiles = logPathFile2.listFiles(pathname -> {
                        // If the creation time cannot be read, the age test fails, so such a file
                        // is selected only by the name or size rules.
                        FileTime t = null;
                        try {
                            t = (Files.readAttributes(Paths.get(pathname.getAbsolutePath()), BasicFileAttributes.class)).creationTime();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        boolean timeCheck = false;
                        if (t != null) {
                            // 将 FileTime 转换为距离 1970 年的毫秒数
                            long fileTime = t.toMillis();
                            timeCheck = fileTime < timeDiff;
                        }

                        // 处理不区分大小写的文件名后缀匹配
                        String lowPathName = pathname.getName().toLowerCase();

                        // 如果文件名是 "gateway.log"，则过滤掉
                        if (lowPathName.endsWith("gateway.log")) {
                            return true;
                        }
                        // 如果文件名是 "catalina.out"，并且文件大于1GB则过滤掉
                        if (pathname.getAbsolutePath().endsWith("catalina.out")) {
                            File file = new File(pathname.getAbsolutePath());
                            if (file.exists() && file.isFile()) {
                                long fileSizeInBytes = file.length();
                                long fileSizeInKb = fileSizeInBytes / 1024;
                                long fileSizeInMb = fileSizeInKb / 1024;
                                // Integer division runs through KiB and MiB, so 1073741824 bytes
                                // gives 1 and qualifies, while 1073741823 gives 0.
                                long fileSizeInGb = fileSizeInMb / 1024;
                                if (fileSizeInGb >= 1) {
                                    System.out.println(lowPathName + "文件大小大于1GB");
                                    return true;
                                }
                            }
                        }
                        return timeCheck && (lowPathName.contains("log") || lowPathName.contains(".zip") || lowPathName.contains(".gz") || lowPathName.contains("log.gz"));
                    });
                    if (logFiles != null) {
                        // 清空文件夹内的文件内容
                        for (File logFile : logFiles) {
                            if (!logFile.isDirectory()) {
                                // Selected files ending in log or out are emptied in place, and
                                // other selected files are deleted. Directories are left alone in
                                // the gateway case.
                                if (logFile.getName().endsWith("log") || logFile.getName().endsWith("out")) {
                                    // 清空文件内容
                                    try (FileWriter writer = new FileWriter(logFile.getPath())) {
                                        writer.write(""); // 清空文件内容
                                    } catch (IOException e) {
                                        System.out.println("清空文件内容时出现错误：" + e.getMessage());
                                    }
                                } else {
                                    // 删除文件
                                    logFile.delete();
                                }
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
            // Chooses what to clean in logPath itself, using the file's creation time and its
            // lowercase name.
            File[] logFiles = logPathFile.listFiles(pathname -> {
                //获取文件创建时间
                FileTime t = null;
                try {
                    t = (Files.readAttributes(Paths.get(pathname.getAbsolutePath()), BasicFileAttributes.class)).creationTime();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                boolean timeCheck = false;

                if (t != null) {
                    // 将 FileTime 转换为距离 1970 年的毫秒数
                    long fileTime = t.toMillis();
                    timeCheck = fileTime < timeDiff;
                }

                // 处理不区分大小写的文件名后缀匹配
                String lowPathName = pathname.getName().toLowerCase();
                // With warringClear "1", any name that holds a yyyy-MM-dd date up to today is
                // selected, whatever its age or type. A date-shaped but invalid value makes
                // LocalDate.parse throw inside listFiles. That ends the whole cleanup in the outer
                // catch, with the result still false.
                if ("1".equals(warringClear)) {
                    String regex1 = "(\\d{4}-\\d{2}-\\d{2})"; // 匹配文件名中的日期部分
                    // 创建正则表达式模式对象
                    Pattern pattern1 = Pattern.compile(regex1);
                    // 创建匹配器对象
                    Matcher matcher1 = pattern1.matcher(lowPathName);
                    // 查找匹配的子字符串
                    if (matcher1.find()) {
                        // 获取到匹配的日期字符串
                        String extractedDateString = matcher1.group();
                        // 将日期字符串解析为 LocalDate 对象
                        LocalDate extractedDate = LocalDate.parse(extractedDateString);

                        // 获取当前日期
                        LocalDate currentDate = LocalDate.now();

                        // 检查解析后的日期是否不晚于当前日期
                        if (extractedDate.isBefore(currentDate) || extractedDate.isEqual(currentDate)) {
                            System.out.println("之前的日期：" + extractedDateString);
                            return true;
                        }
                    }
                }
                // 如果文件名是 "gateway.log"，则过滤掉
                if (lowPathName.endsWith("gateway.log")) {
                    // These names are selected whatever their age: anything ending in gateway.log,
                    // e-scheduler (which lets that folder reach the loop below) or access.log.
                    return true;
                }
                // 如果文件名是 "e-scheduler"，则过滤掉
                if (lowPathName.endsWith("e-scheduler")) {
                    return true;
                }
                // 如果文件名是 "access.log"，则过滤掉
                if (lowPathName.endsWith("access.log")) {
                    return true;
                }
                // 如果是运维平台服务器，那么clear操作是同步的deploy日志
                if (serverName.contains("运维平台") && lowPathName.endsWith("catalina.out")) {
                    // For server names containing 运维平台, catalina.out is always selected.
                    return true;
                }
                // 如果文件名是 "catalina.out"，并且文件大于1GB则过滤掉
                if (pathname.getAbsolutePath().endsWith("catalina.out")) {
                    File file = new File(pathname.getAbsolutePath());
                    if (file.exists() && file.isFile()) {
                        long fileSizeInBytes = file.length();
                        long fileSizeInKb = fileSizeInBytes / 1024;
                        long fileSizeInMb = fileSizeInKb / 1024;
                        long fileSizeInGb = fileSizeInMb / 1024;
                        if (fileSizeInGb >= 1) {
                            System.out.println(lowPathName + "文件大小大于1GB");
                            return true;
                        }
                    }
                }

                // With warringClear "1", anything not already selected is kept unless its name
                // ends in .log.
                if ("1".equals(warringClear)) {
                    if (lowPathName.endsWith(".log")) {
                        return true;
                    } else {
                        return false;
                    }
                }
                if ("1".equals(warringClear)) {
                    return false;
                }
                // Default rule: the file was created before timeDiff and its lowercase name
                // contains log, .zip or .gz. For example, app.log.1 created before the cutoff
                // qualifies, while readme.txt never does.
                return timeCheck && (lowPathName.contains("log") || lowPathName.contains(".zip") || lowPathName.contains(".gz") || lowPathName.contains("log.gz"));
            });
            // listFiles returns null when the directory cannot be read; in that case nothing is
            // done.
            if (logFiles == null) {
                return rs;
            }
            // 在这里遍历 logFiles 数组，根据条件删除或清空文件
            for (File logFile : logFiles) {
                if (!logFile.isDirectory()) {
                    // A selected file whose name contains a yyyy-MM-dd date is deleted outright.
                    // An undated file ending in log or out is emptied, and any other selected file
                    // is deleted.
                    String regex = "(\\d{4}-\\d{2}-\\d{2})"; // 匹配文件名中的日期部分
                    // 创建正则表达式模式对象
                    Pattern pattern = Pattern.compile(regex);
                    // 创建匹配器对象
                    Matcher matcher = pattern.matcher(logFile.getName());
                    // 查找匹配的子字符串,无论是不是日志文件都删除
                    if (matcher.find()) {
                        logFile.delete();
                        rs = true;
                    } else {
                        if (logFile.getName().endsWith("log") || logFile.getName().endsWith("out")) {
                            // 清空文件内容
                            try (FileWriter writer = new FileWriter(logFile.getPath())) {
                                writer.write(""); // 清空文件内容
                            } catch (IOException e) {
                                System.out.println("清空文件内容时出现错误：" + e.getMessage());
                            }
                        } else {
                            // 删除文件
                            logFile.delete();
                        }
                        rs = true;
                    }
                } else {
                    // 如果要判断的文件夹名称为 "e-scheduler"
                    if (logFile.getName().equals("e-scheduler")) {
                        // 处理文件夹
                        File[] subFolders = logFile.listFiles(File::isDirectory); // 获取 e-scheduler 目录下的所有子文件夹
                        // Only the e-scheduler directory is descended into. Its subfolders named
                        // yyyy-MM-dd and dated before the cutoff day are removed, and other
                        // selected directories are left.
                        if (subFolders != null) {
                            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd"); // 定义日期格式
                            for (File subFolder : subFolders) {
                                String folderName = subFolder.getName();
                                try {
                                    LocalDate folderDate = LocalDate.parse(folderName, dateFormatter);
                                    if (folderDate.isBefore(timeDiffLocalDate)) {
                                        deleteFolder(subFolder); // 删除日期小于 timeDiffLocalDate 的文件夹及其内容
                                        logger.info("删除 e-scheduler 内的日期文件夹: " + subFolder.getPath());
                                        rs = true;
                                    }
                                } catch (Exception e) {
                                    // 如果解析失败，可能文件夹名不符合日期格式，忽略处理
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception from a filter or from I/O ends the pass. Files already handled stay
            // handled, and rs reports whether any were.
            e.printStackTrace();
        }
        return rs;
    }

    // 清空指定文件夹下所有文件的方法
    private static void clearFilesInDirectory(File directory) {
        // Deletes every regular file under directory, recursing into subfolders, but leaves the
        // folders themselves. Each deletion's success or failure is logged.
        if (directory == null || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.delete()) {
                        logger.info("删除文件: " + file.getPath());
                    } else {
                        logger.error("删除文件失败: " + file.getPath());
                    }
                } else if (file.isDirectory()) {
                    // 如果是文件夹，递归清空文件夹下的文件
                    clearFilesInDirectory(file);
                }
            }
        }
    }

    // 删除文件夹及其下所有内容的方法
    private static void deleteFolder(File folder) {
        // Deletes depth-first, children before the folder, because File.delete removes only empty
        // directories. Failed deletions are ignored, so a file that cannot be removed leaves its
        // parent folders in place without any error.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file); // 递归删除子文件夹
                } else {
                    file.delete(); // 删除文件
                }
            }
        }
        folder.delete(); // 删除文件夹本身
    }

    /**
     * 巡检---获取磁盘容量
     *
     * @param path
     * @return
     */
    public String getDiskCapacity(String path) {
        // Picks the first filesystem root whose path appears, ignoring case, inside path, and
        // returns used space as a percentage with two decimals. For example, 500 GB total with 125
        // GB free gives 75.00%. On Linux the single root / matches any absolute path. If no root
        // matches, file stays null; the resulting exception is printed and the method returns
        // null.
        try {
            File[] roots = File.listRoots();
            File file = null;
            for (File root : roots) {
                logger.info(root.getAbsolutePath());
                if (path.toLowerCase().contains(root.getAbsolutePath().toLowerCase())) {
                    file = root;
                    break;
                }
            }
            Long totalSpace = file.getTotalSpace();
            Long freeSpace = file.getFreeSpace();
            Double total = totalSpace.doubleValue();
            Double free = freeSpace.doubleValue();

            return String.format("%.2f", ((total - free) / total) * 100) + "%";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 内存占用前10的进程
     *
     * @return
     */
    public List<ProcessMemInfo> getProcessMemTop10() {
        // Sorts all processes by resident set size, largest first, and maps the ten biggest
        // through ProcessMemInfo.build. Fewer than ten processes give a shorter list.
        OperatingSystem operatingSystem = OshiScanHelper.getRealOperatingSystem();
        // 获取内存占用前10的进程
        List<ProcessMemInfo> top10Procs = operatingSystem.getProcesses().stream()
                .sorted(Comparator.comparingLong(OSProcess::getResidentSetSize).reversed())
                .limit(10)
                .map(ProcessMemInfo::build)
                .collect(Collectors.toList());
        return top10Procs;
    }

    /**
     * CPU占用前10的进程
     *
     * @return
     */
    public List<ProcessCpuInfo> getProcessCpuTop10() {
        SystemInfo systemInfo = new SystemInfo();

        // OSHI returns at most ten processes, already sorted by descending CPU.
        List<OSProcess> procs = systemInfo.getOperatingSystem().getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 10);
        // 逻辑处理器数量
        double cpuNum = systemInfo.getHardware().getProcessor().getLogicalProcessorCount();

        // cpuPercent is the average share of the whole machine over the process's lifetime: 100 *
        // (kernel + user time) / up time / logical CPUs. For example, 8000 ms of CPU over 10000 ms
        // of up time on 4 CPUs gives 20.0. A process with zero up time yields a non-finite value.
        // Names are cut to 20 characters.
        List<ProcessCpuInfo> cpuTop10 = procs.stream()
                .map(p -> ProcessCpuInfo.builder()
                        .pid(p.getProcessID())
                        .processName(p.getName().substring(0, Math.min(20, p.getName().length())))
                        .cpuPercent(100d * (p.getKernelTime() + p.getUserTime()) / p.getUpTime() / cpuNum)
                        .memUsage(FormatUtil.formatBytes(p.getResidentSetSize()))
                        .build())
                .collect(Collectors.toList());

        return cpuTop10;
    }

    /**
     * Matches the whole string against verifyRegular, and a blank pattern accepts everything. An
     * invalid pattern throws PatternSyntaxException.
     */
    private boolean matching(String toBeMatched, String verifyRegular) {
        if (StringUtils.isBlank(verifyRegular)) {
            return true;
        }
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        return m.matches();
    }

    /**
     * Returns group 1 of the first match anywhere in the line, or null when there is none. The
     * pattern must define a group.
     */
    private String matchingToString(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return null;
        } else {
            return m.group(1);
        }
    }

    /**
     * Returns the matcher positioned on its first find, so callers can read group() and group(1).
     * Returns null when there is no match.
     */
    private Matcher matchingToMatch(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return null;
        } else {
            return m;
        }
    }

    /**
     * 获取系统平均负载
     *
     * @return
     */
    public Map<String, Object> getLoadAvg() {
        return buildResult(1, "get load avg info success", entityLoadAvg);
    }

    /**
     * Appends content as UTF-8, with the stream opened in append mode. On failure, both the path
     * and the content are logged.
     */
    private void writeFile(String filePath, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(new File(filePath), true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);
            osw.flush();
        } catch (Exception e) {
            logger.error("write file : {} content : {} error ", filePath, content);
            logger.error("write file error :", e);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 磁盘性能检测（Linux用dd、Windows用winsat测试写速度 + OSHI获取硬件标识）
     * 带缓存：磁盘硬件标识未变化时不重复执行检测
     * 缓存文件：rootPath/conf/diskCheck_cache.json
     * @param esInstallPath Elasticsearch安装路径，用于获取目标磁盘
     * @return 包含 writeSpeedMBps, hardwareId, timestamp, mountPoint, osType 的Map
     */
    public Map<String, Object> diskPerformanceCheck(String ip, String esInstallPath) {
        // 缓存文件路径
        String cacheFile = helperRobot.getRobotRootPath() + File.separator + "conf" + File.separator + "diskCheck_cache.json";
        String cacheDir = helperRobot.getRobotRootPath() + File.separator + "conf";

        // 1. 读取缓存，检查硬件标识是否变化
        File cache = new File(cacheFile);
        // A cache hit requires a non-blank stored hardwareId equal to the current one. The stored
        // speed, timestamp, mount point and OS are then returned without running a test.
        // Unreadable JSON is logged and treated as a miss.
        if (cache.exists()) {
            String content = FileUtil.read(cacheFile);
            if (StringUtils.isNotBlank(content)) {
                try {
                    JSONObject cacheJson = JSON.parseObject(content);
                    String cachedHardwareId = cacheJson.getString("hardwareId");
                    String currentHardwareId = getDiskHardwareId(esInstallPath);

                    if (StringUtils.isNotBlank(cachedHardwareId) && cachedHardwareId.equals(currentHardwareId)) {
                        // 硬件标识未变化，直接返回缓存
                        Map<String, Object> data = new HashMap<>();
                        data.put("writeSpeedMBps", cacheJson.getDouble("writeSpeedMBps"));
                        data.put("hardwareId", cachedHardwareId);
                        data.put("timestamp", cacheJson.getString("timestamp"));
                        data.put("mountPoint", cacheJson.getString("mountPoint"));
                        data.put("osType", cacheJson.getString("osType"));
                        return buildResult(1, "磁盘检测缓存命中", data);
                    }
                } catch (Exception e) {
                    logger.error("读取磁盘检测缓存失败", e);
                }
            }
        }

        // 2. 缓存未命中或硬件标识变化，执行磁盘测试
        String osType;
        String mountPoint;
        double writeSpeedMBps;

        // Only Linux uses dd. Every other system is treated as Windows and tested with winsat.
        if (SystemUtils.IS_OS_LINUX) {
            osType = "linux";
            // findMountPoint itself falls back to "/", so /tmp is used only if it returned blank.
            mountPoint = findMountPoint(esInstallPath);
            if (StringUtils.isBlank(mountPoint)) {
                mountPoint = "/tmp";
            }
            writeSpeedMBps = doLinuxDiskCheck(mountPoint);
        } else {
            osType = "windows";
            // A null or blank drive letter falls back to C.
            mountPoint = parseWindowsDrive(esInstallPath);
            if (StringUtils.isBlank(mountPoint)) {
                mountPoint = "C";
            }
            writeSpeedMBps = doWindowsDiskCheck(mountPoint);
        }

        // 3. 判断检测结果：-1表示失败
        if (writeSpeedMBps < 0) {
            // Both parsers return -1 on failure. The failure map is built here with status 0, and
            // no cache is written.
            Map<String, Object> failResult = new HashMap<>();
            failResult.put("status", 0);
            failResult.put("msg", "磁盘性能检测失败");
            failResult.put("data", null);
            return failResult;
        }

        // 4. 写缓存并返回结果
        String hardwareId = getDiskHardwareId(esInstallPath);
        String timestamp = SIMPLE_DATE_FORMAT.format(new Date());

        JSONObject cacheJson = new JSONObject();
        cacheJson.put("writeSpeedMBps", writeSpeedMBps);
        cacheJson.put("hardwareId", hardwareId);
        cacheJson.put("timestamp", timestamp);
        cacheJson.put("mountPoint", mountPoint);
        cacheJson.put("osType", osType);

        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The cache is written only after a successful test, and it overwrites any older entry.
        FileUtil.write(cacheFile, cacheJson.toJSONString());

        Map<String, Object> data = new HashMap<>();
        data.put("writeSpeedMBps", writeSpeedMBps);
        data.put("hardwareId", hardwareId);
        data.put("timestamp", timestamp);
        data.put("mountPoint", mountPoint);
        data.put("osType", osType);
        return buildResult(1, "磁盘检测成功", data);
    }

    /**
     * 获取磁盘硬件标识（磁盘序列号，或 磁盘名_型号_容量）
     * @param esInstallPath ES安装路径
     * @return 包含磁盘硬件ID的结果，失败时 status 为 0
     */
    public Map<String, Object> queryDiskHardwareId(String esInstallPath) {
        // A blank or null ID produces a status 0 map; otherwise the ID string becomes the data.
        String hardwareId = getDiskHardwareId(esInstallPath);
        if(StringUtils.isBlank(hardwareId)){
            Map<String, Object> result = new HashMap<>();
            result.put("status", 0);
            result.put("msg", "获取磁盘硬件标识失败");
            result.put("data", null);
            return result;
        }
        return buildResult(1, "", hardwareId);
    }

    // ==================== 磁盘工具方法 ====================

    /**
     * 查找路径所属的挂载点（使用OSHI API）
     * @param dirPath 目录路径
     * @return 挂载点路径，找不到返回根目录"/"
     */
    private String findMountPoint(String dirPath) {
        // Chooses the longest mount point that contains dirPath. It compares normalized absolute
        // paths component by component with Path.startsWith, so /data matches /data/es but not
        // /database. Root / is chosen only when nothing longer matched, whatever the order of the
        // file stores. Failures and no match both give "/". For example, with mounts / and /data,
        // /data/es/x gives /data.
        try {
            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem os = systemInfo.getOperatingSystem();
            List<OSFileStore> fileStores = os.getFileSystem().getFileStores();

            Path targetPath = Paths.get(dirPath).toAbsolutePath().normalize();
            String mountPoint = "";
            int maxLength = 0;

            for (OSFileStore fs : fileStores) {
                Path mount = Paths.get(fs.getMount()).toAbsolutePath().normalize();
                // 如果是根目录，仅在尚无更长挂载点时匹配
                if (mount.toString().equals("/")) {
                    if (targetPath.startsWith(mount) && mountPoint.isEmpty()) {
                        mountPoint = "/";
                    }
                } else {
                    // 匹配最长的挂载点
                    if (targetPath.startsWith(mount) && mount.toString().length() > maxLength) {
                        maxLength = mount.toString().length();
                        mountPoint = fs.getMount();
                    }
                }
            }
            return mountPoint.isEmpty() ? "/" : mountPoint;
        } catch (Exception e) {
            logger.error("查找挂载点失败", e);
            return "/";
        }
    }

    /**
     * 解析Windows驱动器号（如 "D:\elasticsearch" -> "d"，小写）
     */
    private String parseWindowsDrive(String path) {
        // Takes the path's root, drops one trailing backslash and returns the last remaining
        // character, lowercased, only if it is an ASCII letter. Otherwise it returns null, and the
        // caller substitutes C.
        if (StringUtils.isBlank(path)) {
            return null;
        }
        Path p = Paths.get(path);
        Path root = p.getRoot();
        if (root == null) {
            return null;
        }
        String rootStr = root.toString();
        // 去掉末尾的反斜杠
        if (rootStr.length() >= 1 && rootStr.charAt(rootStr.length() - 1) == '\\') {
            rootStr = rootStr.substring(0, rootStr.length() - 1);
        }
        // 提取驱动器号部分
        if (rootStr.length() >= 1) {
            char drive = rootStr.charAt(rootStr.length() - 1);
            if ((drive >= 'A' && drive <= 'Z') || (drive >= 'a' && drive <= 'z')) {
                return String.valueOf(drive).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Linux使用dd命令检测磁盘写速度
     * @param mountPoint 挂载点
     * @return 写速度(MB/s)，-1表示失败
     */
    private double doLinuxDiskCheck(String mountPoint) {
        // Writes 16 KiB blocks from /dev/zero 64000 times (1,048,576,000 bytes) with oflag=dsync,
        // so each block is synced before the next one. The test file sits in the mount point and
        // is deleted afterwards whether or not parsing succeeded.
        String testFile = mountPoint + "/.emonitor_disk_test.dd";
        // dd bs=16k count=64000 : 写入16KB x 64000 = 1000MB
        String cmd = "dd bs=16k count=64000 if=/dev/zero of=" + testFile + " oflag=dsync";
        String output = utilShell.executeScriptJava(cmd, 300000, "diskCheck", "utf-8");
        double speed = parseDdOutput(output);
        // 清理测试文件
        try {
            new File(testFile).delete();
        } catch (Exception e) {
            logger.warn("删除测试文件失败", e);
        }
        return speed;
    }

    /**
     * Windows使用winsat命令检测磁盘随机写速度
     * @param drive 驱动器号（小写，如 "d"）
     * @return 写速度(MB/s)，-1表示失败
     */
    private double doWindowsDiskCheck(String drive) {
        // Runs winsat's random-write disk test on the given drive letter through cmd /c, then
        // parses the write rate from its output.
        List<String> cmds = new ArrayList<>();
        cmds.add("cmd");
        cmds.add("/c");
        cmds.add("winsat disk -drive " + drive + " -ran -write -v");
        String output = utilShell.doWindowsCmd(cmds, null, "\n", 300000, "diskCheck", "utf-8");
        return parseWinsatOutput(output);
    }

    /**
     * 获取磁盘硬件标识（磁盘序列号，或 磁盘名_型号_容量）
     * 使用OSHI API获取物理磁盘信息
     * @param path ES安装路径（用于定位目标磁盘）
     * @return 磁盘硬件标识字符串，失败返回null
     */
    private String getDiskHardwareId(String path) {
        // Maps path to its mount point, the mount point to its device name, and the device to a
        // physical disk by name equality or containment. An unmatched device falls back to the
        // first disk. No disks, no device name or an error give null.
        try {
            // 1. 获取路径对应的挂载点
            String mountPoint = findMountPoint(path);
            if (StringUtils.isBlank(mountPoint)) {
                mountPoint = "/";
            }

            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem os = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();

            // 2. 找到挂载点对应的文件系统设备名
            String deviceName = null;
            List<OSFileStore> fileStores = os.getFileSystem().getFileStores();
            for (OSFileStore fs : fileStores) {
                // Mount points are compared as exact strings against getMount(), which is the same
                // form findMountPoint returns.
                if (mountPoint.equals(fs.getMount())) {
                    deviceName = fs.getName();
                    break;
                }
            }

            if (StringUtils.isBlank(deviceName)) {
                return null;
            }

            // 3. 提取磁盘名（去掉分区号，如 /dev/sda1 -> /dev/sda）
            String baseDevice = deviceName;
            // Trailing digits are stripped from /dev/ names: /dev/sda1 becomes /dev/sda, and
            // /dev/nvme0n1p1 becomes /dev/nvme0n1p.
            if (SystemUtils.IS_OS_LINUX && deviceName.startsWith("/dev/")) {
                baseDevice = deviceName.replaceAll("\\d+$", "");
            }

            // 4. 匹配物理磁盘
            List<HWDiskStore> diskStores = hardware.getDiskStores();
            for (HWDiskStore disk : diskStores) {
                String diskName = disk.getName();
                // 匹配磁盘名或设备名
                if (diskName.equals(deviceName) || diskName.equals(baseDevice) ||
                    deviceName.contains(diskName) || diskName.contains(baseDevice)) {
                    return buildHardwareId(disk);
                }
            }

            // 5. 没有匹配到，返回第一个物理磁盘
            if (!diskStores.isEmpty()) {
                return buildHardwareId(diskStores.get(0));
            }
            return null;
        } catch (Exception e) {
            logger.error("获取磁盘硬件标识失败", e);
            return null;
        }
    }

    /**
     * 构建磁盘硬件标识
     * 格式: 序列号 或 磁盘名_型号_容量
     */
    private String buildHardwareId(HWDiskStore disk) {
        // Uses the trimmed serial unless it is blank, "unknown" in any case, or at least ten
        // characters made only of 0 and 1. Because && binds tighter than ||, "0101" is kept while
        // "0000000000" falls back to name_model_size.
        String serial = disk.getSerial();
        // 去除序列号首尾空白
        serial = (serial == null ? "" : serial).trim();
        // 如果序列号为空或无效,使用磁盘名+型号+容量作为标识
        if (StringUtils.isBlank(serial) || "unknown".equalsIgnoreCase(serial) ||
            serial.matches("^[01]+$") && serial.length() >= 10) {
            // 全是0或1的长序列号不可靠
            return disk.getName() + "_" + disk.getModel() + "_" + disk.getSize();
        }
        return serial;
    }

    /**
     * 解析dd命令的计时输出
     * dd输出格式: "1048576000 bytes (1.0 GB, 1000 MiB) copied, 8.5 s, 123.4 MB/s"
     * @return 写速度(MB/s)，-1表示失败
     */
    private double parseDdOutput(String output) {
        // Takes every number followed by MB/s, GB/s or KB/s, converts it to MB/s (GB times 1024,
        // KB divided by 1024) and keeps the largest. So "123.4 MB/s" gives 123.4 and "1.2 GB/s"
        // gives 1228.8. The unit letters must match case exactly, so a lowercase kB/s is not
        // counted. Blank output or no match gives -1.
        if (StringUtils.isBlank(output)) {
            return -1;
        }
        // 匹配 "123.4 MB/s" 或 "1.2 GB/s" 或 "500 KB/s"
        Pattern pattern = Pattern.compile("([0-9]+\\.?[0-9]*)\\s+(MB|GB|KB)/s");
        Matcher matcher = pattern.matcher(output);
        double speedMBps = -1;
        while (matcher.find()) {
            double value = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            if ("GB".equals(unit)) {
                value *= 1024;
            } else if ("KB".equals(unit)) {
                value /= 1024;
            }
            if (value > speedMBps) {
                speedMBps = value;
            }
        }
        return speedMBps;
    }

    /**
     * 解析winsat disk命令的随机写速度输出
     * winsat输出格式示例:
     * "> Run Time 00:00:10.00
     *  > Disk  Random 16.0 Read                   144.70 MB/s          7.9
     *  > Disk  Random 16.0 Write                   17.61 MB/s          7.1"
     * @return 写速度(MB/s)，-1表示失败
     */
    private double parseWinsatOutput(String output) {
        // Returns the first MB/s figure that follows "Write" on the same line; the lazy .*? stops
        // at the earliest number followed by MB/s. For "Disk Random 16.0 Write 17.61 MB/s 7.1"
        // that is 17.61. Otherwise it returns -1.
        if (StringUtils.isBlank(output)) {
            return -1;
        }
        // 匹配 "Write" 后面的速度值
        Pattern pattern = Pattern.compile("Write.*?(\\d+\\.?\\d*)\\s+MB/s");
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }
        return -1;
    }

    /**
     * 构建统一格式的返回结果
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        // Wraps the result under status, msg and data. diskPerformanceCheck and
        // queryDiskHardwareId build this map themselves, with status 0, when they report failure.
        Map<String, Object> result = new HashMap<>();
        result.put("status", 1);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * The holder class is initialized on the first call. The JVM's class-initialization lock
     * ensures that the constructor, which writes the shell scripts, runs only once even when first
     * calls race.
     */
    public static ActionServer getInstance() {
        return ActionServerHolder.instance;
    }

    public void nettyMarkOff() {
        // Stores "1" under nettyMarkOff_<inner IP> in the shared properties, then persists them
        // with saveProp.
        UtilProperties.getInstance().setProperty("nettyMarkOff_" + IPUtil.getInnerIp(), "1");
        UtilProperties.getInstance();
        UtilProperties.saveProp();
    }

    private static class ActionServerHolder {
        private static ActionServer instance = new ActionServer();
    }

    private static Logger logger = LogManager.getLogger(ActionServer.class.getName());
    /**
     * 系统基础工具类，日志、文件等。
     */
    private HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * shell调用器。
     */
    private UtilShell utilShell = UtilShell.getInstance();

    /**
     * The quoted characters are literals, so output takes the form yyyy-MM-dd HH:mm:ss.
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";

    /**
     * One formatter shared by setCpu's console line and the disk-check timestamp.
     */
    public static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    public Map<String, Object> getTime() {
        // The data is the current epoch time in milliseconds.
        return buildResult(1, "get server time", System.currentTimeMillis());
    }

}
