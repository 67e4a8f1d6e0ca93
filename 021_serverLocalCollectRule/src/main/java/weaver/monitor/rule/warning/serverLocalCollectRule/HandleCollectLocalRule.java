/*
 * Records system-wide open file handle counts from /proc/sys/fs/file-nr. It takes the first field
 * as the handles in use and the third as the maximum. Each run inserts one server_handle_info row
 * tagged with the local intranet IP, then appends the same sample to a daily tab-separated log.
 * The table creation is attempted on the first process call per class load, and its errors are
 * ignored.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityServerHandle;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器文件句柄采集规则
 */
public class HandleCollectLocalRule extends CronScheduledExecutableTemplate {

    /**
     * Static and set after the first attempt whether or not CREATE TABLE succeeded, so later runs
     * skip it.
     */
    private static boolean initd = false;

    @Override
    public void process() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        if (!initd) {
            try {
                jdbcTemplate.execute("CREATE TABLE server_handle_info (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, CURRENT_HANDLES BIGINT, MAX_HANDLES BIGINT, IP VARCHAR(50))");
            } catch (Throwable e) {
            }
            initd = true;
        }

        // The quoted literals give the same text as "yyyy-MM-dd HH:mm:ss".
        final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

        EntityServerHandle entity = readFileNr();
        if (entity != null) {
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            // The entity time is in seconds, so it is scaled back to milliseconds, which
            // DateFormat accepts as a Number. The sub-second part is lost.
            String time = SIMPLE_DATE_FORMAT.format(entity.getTime() * 1000);
            long currentHandles = entity.getCurrentHandles();
            long maxHandles = entity.getMaxHandles();
            // This update is not wrapped in a try, so a database error leaves process before the
            // log line is written.
            jdbcTemplate.update("insert into server_handle_info(INFO_TIME,CURRENT_HANDLES,MAX_HANDLES,IP) values(?,?,?,?)",
                    new Object[]{time, currentHandles, maxHandles, ip});

            // Log-writing errors are caught here, so they cannot undo or block the row already
            // inserted.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(entity.getTime() * 1000);
                String infoTime = sdf.format(date);
                StringBuilder sb = new StringBuilder();
                sb.append(infoTime).append("\t");
                sb.append(currentHandles).append("\t");
                sb.append(maxHandles).append("\r\n");
                String fileName = "serverHandle_" + sdfDay.format(date) + ".log";
                wirteServerHandleLog(sb, fileName);
            } catch (Exception e) {
                logger.error("wirteServerHandleLog error", e);
            }
        }
    }

    /**
     * The header row is added only when this call creates the file. An existing day's file
     * receives just the data line.
     */
    private void wirteServerHandleLog(StringBuilder line, String fileName) {
        String dirPath = String.format("%s%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "data", File.separator, "serverHandle", File.separator);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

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
            sb = new StringBuilder("INFO_TIME" + "\t" + "CURRENT_HANDLES" + "\t" + "MAX_HANDLES\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder(line);
        }
        writeFile(filePath, sb.toString(), true);
    }

    /**
     * Always opens the file in append mode and writes UTF-8. Failures are logged, not thrown.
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
     * 读取最大文件句柄和已使用的文件句柄
     * /proc/sys/fs/file-nr
     *
     * @return EntityServerHandle
     */
    public EntityServerHandle readFileNr() {
        // On Linux this file holds three numbers: allocated handles, allocated-but-unused handles
        // and the maximum. When the file is absent, as on non-Linux hosts, the method returns null
        // and nothing is recorded.
        File file = new File("/proc/sys/fs/file-nr");
        if (!file.exists()) {
            logger.error("get server handle info failed: /proc/sys/fs/file-nr file not exists");
            return null;
        }

        InputStreamReader inputs = null;
        BufferedReader buffer = null;

        try {
            inputs = new InputStreamReader(new FileInputStream(file));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("get server handle info from /proc/sys/fs/file-nr {} ", line);
            if (line == null || line.trim().isEmpty()) {
                return null;
            }

            // For example, "2048 0 1048576" gives current 2048 and max 1048576. The middle field
            // is not used. A non-numeric field throws and ends in null through the catch.
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3) {
                logger.error("parse server handle info error, parts length < 3, line: {}", line);
                return null;
            }

            EntityServerHandle entity = new EntityServerHandle();
            // Stored in seconds, and process multiplies by 1000 before formatting.
            entity.setTime(System.currentTimeMillis() / 1000);
            entity.setCurrentHandles(Long.parseLong(parts[0]));
            entity.setMaxHandles(Long.parseLong(parts[2]));
            return entity;
        } catch (Exception e) {
            logger.error("get server handle info from /proc/sys/fs/file-nr error", e);
            return null;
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

}
