/*
 * Writes one MySQL monitoring snapshot as a JSON-style text file under the web app root, at
 * data/db/<sourceIP>/<yyyyMMdd>/db_<yyyyMMddHHmmss>.log, with both date parts taken from the
 * collection time. The single static method builds the directory path and creates it if it is
 * missing. It then streams the header fields, followed by the two lists held in the result object:
 * the longest-running statements and the most frequent ones, each written as an array of objects.
 * Nothing is kept between calls except the shared timestamp formatter and the base path.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;

/**
 * MySQL结果文件写入工具类
 * 负责将MySQL查询结果写入文件
 */
public class MysqlResultFileWriter {
    
    /**
     * Formats only the timestamps written inside the file; the folder and file-name patterns get
     * their own formatters on each call.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Computed once when the class loads, so the web app root is read only on first use; a root of
     * /opt/app gives /opt/app/data/db on Unix.
     */
    private static final String BASE_DB_DIR_PATH = String.format("%s%s%s%s%s", 
        RuntimeUtil.getWebAppRootPath(), File.separator, 
        "data", File.separator, "db");

    /**
     * 将结果写入日志文件，结构按照sourceIP/<YYYYMMDD>存储
     * @param sourceIP 源IP
     * @param dbName 数据库名称
     * @param mysqlResultDTO MySQL查询结果
     * @param collectionTime 采集时间
     * @param sqlExecuteTime SQL执行时间（毫秒时间戳）
     */
    public static void writeResultToFile(String sourceIP, String dbName, MysqlResultDTO mysqlResultDTO, Date collectionTime, long sqlExecuteTime) {
        // The day folder groups every snapshot of one source taken on the same calendar day of
        // collectionTime.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String dateDir = dateFormat.format(collectionTime);
        String dirPath = String.format("%s%s%s%s%s", 
            BASE_DB_DIR_PATH, File.separator, 
            sourceIP, File.separator, dateDir);
        
        // 创建目录
        File dir = new File(dirPath);
        // mkdirs also creates missing parents such as data/db/<sourceIP>. Its result is not
        // checked, so a failed create surfaces as an IOException from FileWriter below, which is
        // caught and printed.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        // 生成文件名：db_<年月日时分秒>.log
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The name has one-second resolution and FileWriter truncates an existing file, so a
        // second snapshot for the same source in the same second replaces the first.
        String fileName = String.format("db_%s.log", fileNameFormat.format(collectionTime));
        File outputFile = new File(dirPath + File.separator + fileName);
        
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            // 写入JSON格式的结果
            writer.println("{");
            writer.println("  \"dataSource\": \"" + sourceIP + "\",");
            writer.println("  \"dbName\": \"" + dbName + "\",");
            writer.println("  \"collectionTime\": \"" + SDF.format(collectionTime) + "\",");
            // sqlExecuteTime is epoch milliseconds; wrapping it in a Date prints it in the same
            // pattern as collectionTime.
            writer.println("  \"sqlExecuteTime\": \"" + SDF.format(new Date(sqlExecuteTime)) + "\", // SQL查询执行时间");
            
            // 写入运行时间最长的SQL
            writer.println("  \"runtimeTop\": [");
            writer.println("    // SQL来源: SELECT ID, USER, HOST, DB, TIME, STATE, INFO FROM INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL ORDER BY TIME DESC LIMIT 10");
            // getRuntimeTop and getFrequencyTop must return non-null lists; an empty list produces
            // an empty array.
            List<MysqlRuntimeDTO> runtimeTop = mysqlResultDTO.getRuntimeTop();
            for (int i = 0; i < runtimeTop.size(); i++) {
                MysqlRuntimeDTO dto = runtimeTop.get(i);
                writer.println("    {");
                writer.println("      \"id\": \"" + (dto.getId() != null ? dto.getId() : "") + "\",");
                writer.println("      \"user\": \"" + (dto.getUser() != null ? dto.getUser() : "") + "\",");
                writer.println("      \"host\": \"" + (dto.getHost() != null ? dto.getHost() : "") + "\",");
                writer.println("      \"db\": \"" + (dto.getDb() != null ? dto.getDb() : "") + "\",");
                writer.println("      \"time\": \"" + (dto.getTime() != null ? dto.getTime() : "") + "\", // SQL已执行时间（秒）");
                writer.println("      \"status\": \"" + (dto.getStatus() != null ? dto.getStatus() : "") + "\",");
                // 转义JSON中的特殊字符
                String information = dto.getInfo() != null ? dto.getInfo().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") : "";
                // In the escaping of info just above, the backslash is replaced first, so
                // backslashes added for quotes, newlines and tabs are not doubled; for example a"b
                // becomes a\"b. The other fields are written without escaping.
                writer.println("      \"info\": \"" + information + "\"");
                // Every element except the last gets a trailing comma: with three rows, indexes 0
                // and 1 get one and index 2 does not.
                writer.println("    }" + (i < runtimeTop.size() - 1 ? "," : ""));
            }
            writer.println("  ],");
            
            // 写入执行频率最高的SQL
            writer.println("  \"frequencyTop\": [");
            writer.println("    // SQL来源: SELECT INFO, COUNT(1) as count from INFORMATION_SCHEMA.PROCESSLIST WHERE INFO IS NOT NULL GROUP BY INFO ORDER BY count DESC LIMIT 10");
            List<MysqlFrequencyDTO> frequencyTop = mysqlResultDTO.getFrequencyTop();
            for (int i = 0; i < frequencyTop.size(); i++) {
                MysqlFrequencyDTO dto = frequencyTop.get(i);
                writer.println("    {");
                writer.println("      \"count\": \"" + (dto.getCount() != null ? dto.getCount() : "") + "\", // SQL执行次数");
                // 转义JSON中的特殊字符
                String information = dto.getInfo() != null ? dto.getInfo().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") : "";
                // info is escaped in the same order as in runtimeTop, backslash first.
                writer.println("      \"info\": \"" + information + "\"");
                writer.println("    }" + (i < frequencyTop.size() - 1 ? "," : ""));
            }
            // No comma here because frequencyTop is the last property of the object.
            writer.println("  ]");
            writer.println("}");
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
