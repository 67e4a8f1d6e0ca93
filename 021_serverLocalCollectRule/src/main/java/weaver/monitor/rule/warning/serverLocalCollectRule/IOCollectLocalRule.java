/*
 * Samples per-device disk read and write rates plus CPU IO wait into IO_INFO. In container deploys
 * it sends the text of ioinfo.sh into each enabled machine's pod and tags those rows with the
 * machine's IP. It then collects locally: on Windows through DiskSpeedDataCollector with IO wait
 * fixed at 0, elsewhere by running ioinfo.sh. Text output is joined with "#monitor#" and parsed by
 * parseIOInfo, which reads device rows from the first "Device" header onward and gives every row
 * the avg-cpu iowait. Table setup runs once, when the class is initialized.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityIOInfo;
import weaver.monitor.rule.warning.serverLocalCollectRule.util.DiskSpeedDataCollector;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * IO 读写速率采集
 */
public class IOCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Used only on the Windows path of setIOInfo.
     */
    private DiskSpeedDataCollector.DiskSpeedCollector collector = new DiskSpeedDataCollector.DiskSpeedCollector();

    static {
        // Runs once when the class is initialized. CREATE fails if the table exists, and ALTER
        // adds WA to tables created without it but fails when WA is already present; both failures
        // are ignored.
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            jdbcTemplate.execute("CREATE TABLE IO_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, DEVICE VARCHAR(50) ,READ FLOAT, WRITE FLOAT, WA FLOAT, IP VARCHAR(50))");
        } catch (Throwable ignored) {
        }
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            jdbcTemplate.execute("ALTER TABLE IO_INFO ADD WA FLOAT");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void process() {
        try {
            final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            // In container deploys, each enabled machine's pod runs ioinfo.sh's command and its
            // rows are tagged with the machine's IP. The unconditional block below always adds
            // rows tagged with the local intranet IP.
            if (ContainerUtil.isNewContainerDeploy()) {
                List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                for (MachineInfo machineInfo : machineInfos) {
                    // The local script's text is sent as the pod command, so ioinfo.sh must exist
                    // on this host even for pod sampling. A read error here escapes to the outer
                    // catch and also skips the local collection below.
                    String podResult = K8s.K8S_COMMON_TOOLS.doCommandInPod(FileUtils.readFileToString(new File(getShellPath()), StandardCharsets.UTF_8),
                            machineInfo.getMachineName(), 10000);
                    // Pod output arrives with line breaks, which are rewritten to the same
                    // "#monitor#" separator that parseIOInfo splits on.
                    List<EntityIOInfo> entityIOInfos = podResult == null ? null : parseIOInfo(podResult.replace(System.lineSeparator(), "#monitor#"));
                    if (entityIOInfos != null && entityIOInfos.size() > 0) {
                        int len = entityIOInfos.size();
                        for (int i = 0; i < len; i++) {
                            EntityIOInfo entityIOInfo = entityIOInfos.get(i);
                            // The entity time is in seconds, so it is multiplied by 1000 to get
                            // the milliseconds DateFormat expects.
                            String time = SIMPLE_DATE_FORMAT.format(entityIOInfo.getTime() * 1000);
                            String device = entityIOInfo.getDevice();
                            double read = entityIOInfo.getRead();
                            double write = entityIOInfo.getWrite();
                            double wa = entityIOInfo.getWa();
                            // Oracle and PostgreSQL get unquoted column names, while every other
                            // database gets backtick-quoted READ, WRITE and WA. All numbers are
                            // bound as strings.
                            if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG) {
                                jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,READ,WRITE,WA,IP) values(?,?,?,?,?,?)",
                                        new Object[]{time, "" + device, "" + read, "" + write, "" + wa, machineInfo.getIp()});
                            } else {
                                jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,`READ`,`WRITE`,`WA`,IP) values(?,?,?,?,?,?)",
                                        new Object[]{time, "" + device, "" + read, "" + write, "" + wa, machineInfo.getIp()});
                            }
                        }
                    }
                }
            }


            // Runs in both deploy modes, and these rows use the local intranet IP.
            List<EntityIOInfo> entityIOInfos = setIOInfo();
            if (entityIOInfos != null && entityIOInfos.size() > 0) {
                String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                int len = entityIOInfos.size();
                for (int i = 0; i < len; i++) {
                    EntityIOInfo entityIOInfo = entityIOInfos.get(i);
                    String time = SIMPLE_DATE_FORMAT.format(entityIOInfo.getTime() * 1000);
                    String device = entityIOInfo.getDevice();
                    double read = entityIOInfo.getRead();
                    double write = entityIOInfo.getWrite();
                    double wa = entityIOInfo.getWa();
                    if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG) {
                        jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,READ,WRITE,WA,IP) values(?,?,?,?,?,?)",
                                new Object[]{time, "" + device, "" + read, "" + write, "" + wa, ip});
                    } else {
                        jdbcTemplate.update("insert into IO_INFO(INFO_TIME,DEVICE,`READ`,`WRITE`,`WA`,IP) values(?,?,?,?,?,?)",
                                new Object[]{time, "" + device, "" + read, "" + write, "" + wa, ip});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a line starting with "avg-cpu:" and reads the fourth token of the next line. In
     * iostat's order (%user %nice %system %iowait ...) that token is %iowait. For example, "2.10
     * 0.00 1.05 0.40 0.00 96.45" gives 0.40. It returns 0 when no such pair parses.
     */
    private double parseIOWait(String result) {
        if (StringUtils.isEmpty(result)) {
            return 0;
        }
        String[] lines = result.split("#monitor#");
        // The loop stops one short of the end so that lines[i + 1] always exists.
        int len = lines.length - 1;
        for (int i = 0; i < len; i++) {
            if (lines[i].trim().startsWith("avg-cpu:")) {
                String dataLine = lines[i + 1].trim();
                if (StringUtils.isNotEmpty(dataLine)) {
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
        return 0;
    }

    /**
     * On Windows it returns one entry per disk, all stamped with the same second and with wa 0.
     * Elsewhere it returns null when the script is missing, and otherwise the result of
     * parseIOInfo.
     */
    public List<EntityIOInfo> setIOInfo() {
        if (SystemUtils.IS_OS_WINDOWS) {
            List<EntityIOInfo> entityIOInfos = new ArrayList<>();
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
            return entityIOInfos;
        }
        String shellPath = getShellPath();
        if (!new File(shellPath).exists()) {
            logger.error("setIOInfo result error , shellPath not exists : {} ", shellPath);
            return null;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        // "#monitor#" matches the separator parseIOInfo splits on.
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 4000, "setIOInfo");
        return parseIOInfo(result);
    }

    /**
     * Resolved under the monitor path, unlike the CPU script, which sits under the web app root.
     */
    private String getShellPath() {
        return RuntimeUtil.getMonitorPath() + "/app/cmd/ioinfo.sh";
    }

    /**
     * result is the output of ioinfo.sh's command with its lines joined by "#monitor#"; null
     * when it is rejected, else one entry per parsed device row.
     */
    private List<EntityIOInfo> parseIOInfo(String result) {
        // Empty output, or output containing the word "iostat", is rejected as an error message
        // rather than data.
        if (StringUtils.isEmpty(result) || result.contains("iostat")) {
            logger.error("setIOInfo error ,result is empty or no Permissions：" + result);
            return null;
        }
        double wa = parseIOWait(result);
        List<EntityIOInfo> entityIOInfos = new ArrayList<>();
        String[] lines = result.split("#monitor#");
        logger.debug("setIOInfo temps lines.length: {} ", lines.length);
        long currentTime = System.currentTimeMillis() / 1000;
        boolean start = false;
        int index = 0;
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String line = lines[i];
            // Rows are taken only after the first "Device" header. Later headers are skipped, but
            // the rows after them are still read. A row must split into exactly six fields. For
            // example, "sda 12.00 340.50 80.25 1702 401" gives read 340.50 and write 80.25.
            if (start && !StringUtils.isEmpty(line) && !line.startsWith("Device")) {
                String[] temps = line.split("\\s+");
                if (temps != null && temps.length == 6) {
                    EntityIOInfo entityIOInfo = new EntityIOInfo();
                    entityIOInfo.setTime(currentTime);
                    entityIOInfo.setDevice(temps[0]);
                    // A NumberFormatException here is not caught in this method. In process it
                    // reaches the outer catch and drops the remaining inserts of that run.
                    entityIOInfo.setRead(Double.parseDouble(temps[2]));
                    entityIOInfo.setWrite(Double.parseDouble(temps[3]));
                    entityIOInfo.setWa(wa);
                    entityIOInfos.add(entityIOInfo);
                }
            } else if (line.startsWith("Device")) {
                index++;
                if (index == 1) {
                    start = true;
                }
            }
        }
        // Can be an empty list rather than null when no header or matching rows appear, and
        // callers check for both.
        return entityIOInfos;
    }
}
