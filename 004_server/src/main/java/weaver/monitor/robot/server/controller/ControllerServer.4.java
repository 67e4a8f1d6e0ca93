package weaver.monitor.robot.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.JdbcUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.YamlUtil;

public class ControllerServer implements PluginController {
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = {0, 1, 12};
    private static final Logger logger = LogManager.getLogger(ControllerServer.class.getName());

    private int[] buildLinuxZipSkipCodes(String extraSkipCodes) {
        Set<Integer> skipCodes = new LinkedHashSet<Integer>();
        for (int code : DEFAULT_LINUX_ZIP_SKIP_CODES) {
            skipCodes.add(code);
        }
        if (StringUtils.isNotBlank(extraSkipCodes)) {
            String[] tokens = extraSkipCodes.split("[,，;；\\s]+");
            for (String token : tokens) {
                if (StringUtils.isBlank(token)) {
                    continue;
                }
                try {
                    skipCodes.add(Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 忽略非法Linux zip跳过码配置 " + token);
                }
            }
        }
        int[] codes = new int[skipCodes.size()];
        int i = 0;
        for (Integer code : skipCodes) {
            codes[i++] = code;
        }
        return codes;
    }

    private static boolean shE10Clear(String path, String physicallyDelete){
        boolean success = false;
        try {
            File uninstallFile = new File(  path + File.separator +"bin" + File.separator+"shutdown.sh");
            if (!uninstallFile.exists()) return true;
            String commond = "sh "+ uninstallFile.getAbsolutePath();
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
            if (physicallyDelete.equals("true")){
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success =true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }
    private boolean shLibreofficeClear() {
        boolean success = false;
        try {
                File dir = new File( "/opt");
                File[] files = dir.listFiles();
                for (int i = 0,len = files.length; i <len ; i++) {
                    if (files[i].getName().startsWith("libreoffice")) {
                        String commond = "sh uninstall.sh";
                        UtilShell.getInstance().doLinuxShellScrollByStrings(commond,files[i].getAbsoluteFile(),"");
                    }
                }
            success = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }
    private boolean shClear(String path, String physicallyDelete){
        boolean success = false;
        try {
            File uninstallFile = new File(  path );
            if (path.endsWith("nacos")) {
                File dir = new File("/opt/weaverdb/mysql");
                if (dir.exists()) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
                }
            }
            if (!uninstallFile.exists()) return true;
            if (path.endsWith("redis")) {
                File[] itemsAround = new File(path).getParentFile().listFiles();
                for (File file : itemsAround) {
                    if (file.getName().startsWith("redis")) {
                        File[] itemsRedis = file.listFiles();
                        for (File fileRedis :itemsRedis) {
                            if (fileRedis.getName().startsWith("uninstall") && fileRedis.getName().endsWith(".sh")) {
                                String commond = "sh "+ fileRedis.getAbsolutePath();
                                UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
                            }
                        }
                    }
                }
                return true;
            }
            File[] items = uninstallFile.listFiles();
            for (File file : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    String commond = "sh "+ file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond,null,null);
                }
            }
            if (physicallyDelete.equals("true")){
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success =true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }
    // 操作properties文件
    private Map<String, Object> propAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = PropUtil.getProperties(fileName, key);
            return buildResult(1, "", value);
        } else if (operation.equals("update")) {
            String propMap = (String) jsonObject.get("propMap");
            Map<String, Object> map = new HashMap<>();
            if (StringUtil.isNotEmpty(propMap)) {
                propMap = AESCoder.decrypt(propMap, getSalt());
                map = JSON.parseObject(propMap);
            } else {
                String key = (String) jsonObject.get("key");
                key = AESCoder.decrypt(key, getSalt());
                String value = (String) jsonObject.get("value");
                value = AESCoder.decrypt(value, getSalt());
                if (StringUtil.isNotEmpty(key)) {
                    map.put(key, value);
                }
            }
            boolean b = PropUtil.putSafeObjectProperties(fileName, map);
            if (b) {
                return buildResult(1, "修改成功", null);
            } else {
                return buildResult(0, "修改失败", null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            PropUtil.writeProperties(fileName, map);
            return buildResult(1, "", null);
        } else if (operation.equals("queryAll")) {
            Properties properties = PropUtil.getProperties(new File(fileName));
            return buildResult(1, "", properties);
        }

        return null;
    }

    // 操作yaml文件
    private Map<String, Object> ymlAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) YamlUtil.getProperty(fileName, key);
            return buildResult(1, "", value);
        } else if (operation.equals("update")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) jsonObject.get("value");
            value = AESCoder.decrypt(value, getSalt());
            YamlUtil.setProperty(fileName, key, value);
            String newValue = (String) YamlUtil.getProperty(fileName, key);
            if (StringUtil.isNotEmpty(newValue) && newValue.equals(value)) {
                return buildResult(1, "修改成功", null);
            } else {
                return buildResult(0, "修改失败", null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            try {
                YamlUtil.dumpYaml(fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                return buildResult(0, "设置失败", e.getMessage());
            }
            return buildResult(1, "设置成功", null);
        }
        return null;
    }

    private void chmod(String path) {
        if (SystemUtils.IS_OS_WINDOWS) return;

        long overTime = 1000 * 10;

        List<String> cmds = new ArrayList<String>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("+755");
        cmds.add(path);

        UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), overTime, "");
    }

    public String getServerTimeZone() {
        String msg = "";
        try {
            synchronized (TimeZone.class) {
                TimeZone.setDefault(null);
                System.setProperty("user.timezone", "");
                TimeZone.getDefault();
            }
            msg = System.getProperty("user.timezone");
            LogUtil.writeLog("timeZone", "Robot [ZoneId.systemDefault().toString()]: " + ZoneId.systemDefault());
            LogUtil.writeLog("timeZone", "Robot [ZoneOffset.systemDefault().normalized().toString()]: " + ZoneOffset.systemDefault().normalized());
            LogUtil.writeLog("timeZone", "Robot [TimeZone.getDefault().getID()]: " + TimeZone.getDefault().getID());
            LogUtil.writeLog("timeZone", "Robot use [System.getProperty(user.timezone)]：" + msg);
        } catch (Exception e) {
            LogUtil.writeErrorLog("timeZone", "时区检测失败", e);
        }
        return msg;
    }

    // 写入内容到某个文件中，如果没有则会创建
    private void writeFilecontent(File file, String content) {

        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.write(content);
        } catch (Exception e) {
            logger.error(e.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 用于搜索指定文件夹下名称包含搜索内容的class文件
     *
     * @param folder     文件夹{@link File}对象
     * @param searchTerm 搜索的内容
     * @param filePaths  用于存放结果的List集合
     */
    private static void searchClassFiles(File folder, String searchTerm, List<String> filePaths) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                    filePaths.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 获取dataId列表通过内置数据库
     *
     * @param dbUrl 数据库类型+数据库url
     * @param sql   sql语句
     */
    private List<String> getDataIdsByInnerDb(String dbUrl, String sql) {
        List<String> dataIds = new ArrayList<>();
        try (Connection connection = JdbcUtil.getConnectionByUrl(0, dbUrl)) {
            if (connection == null) {
                return dataIds;
            }
        ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
            if (resultSet == null) {
                LogUtil.writeLog("nacos","","查询到的nacos的dataId数据为null");
                return dataIds;
            }
            while (resultSet.next()) {
                dataIds.add(resultSet.getString("data_id"));
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("执行查询dataIds的sql异常，原因：", e);
        }
        return dataIds;
    }

    private static File createFileWithDirs(String... paths) throws IOException {
        File file = new File(String.join(File.separator, paths));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static String generateJsAppend(String filePaths, String pageHash, String fileType, String packName) {
        List<String> fileNames = Arrays.stream(filePaths.split(",")).map(n-> "\"/" + n + "\"").collect(Collectors.toList());
        return "if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n" +
                "  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist" + File.separator + pageHash + File.separator + fileType + File.separator + packName + "\", " + fileNames + ");\n" +
                "}";
    }

    // 定义 ZonedDateTime 解析器
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    public  List<Map<String, Object>> getURICountMap(String logFilePath, String startTimeStr, String endTimeStr) {
        ZonedDateTime startTime = ZonedDateTime.parse(startTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        ZonedDateTime endTime = ZonedDateTime.parse(endTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        List<Map<String, Object>> results = parseAndCountURIs(logFilePath, startTime, endTime);
        return results;
    }

    // 解析日志文件的URI，并统计结果
    public static List<Map<String, Object>> parseAndCountURIs(String logFilePath, ZonedDateTime startTime, ZonedDateTime endTime) {
        ConcurrentMap<String, Integer> uriCountMap = new ConcurrentHashMap<>();

        // 设置批处理大小
        int batchSize = 1000; // 每次读取的日志条目数
        int numThreads = Runtime.getRuntime().availableProcessors(); // 使用可用的处理器核心数

        // 创建一个线程池
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        // 使用 try-with-resources 语句确保 BufferedReader 安全关闭
        try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
            String line;
            List<String> batch = new ArrayList<>(batchSize);

            while ((line = br.readLine()) != null) {
                batch.add(line);

                // 当达到批处理大小时，提交给线程池处理
                if (batch.size() >= batchSize) {
                    processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
                    batch.clear();
                }
            }

            // 处理剩余的日志条目
            if (!batch.isEmpty()) {
                processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
            }

            // 等待所有线程池任务完成
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // 查找出现次数最多的前100个URI
            List<Map.Entry<String, Integer>> topURIs = uriCountMap.entrySet()
                    .stream()
                    .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()))
                    .limit(100)
                    .collect(Collectors.toList());
            List<Map<String, Object>> results = new ArrayList<>();
            topURIs.forEach(entry -> {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", entry.getKey());
                map.put("count", entry.getValue());
                results.add(map);
            });
            return results;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private static void processBatch(List<String> batch, ConcurrentMap<String, Integer> uriCountMap, ExecutorService executor, ZonedDateTime startTime, ZonedDateTime endTime, DateTimeFormatter formatter) {
        Future<?> future = executor.submit(() -> {
            for (String line : batch) {
                Map<String, String> logEntry = parseLogLine(line);
                if (logEntry.containsKey("request") && logEntry.containsKey("local_time")) {
                    String uri = logEntry.get("request");
                    String localTimeString = logEntry.get("local_time");
                    try {
                        ZonedDateTime localTime = ZonedDateTime.parse(localTimeString, formatter);
                        if (localTime.isAfter(startTime) && localTime.isBefore(endTime)) {
                            uriCountMap.put(uri, uriCountMap.getOrDefault(uri, 0) + 1);
                        }
                    } catch (Exception parseException) {
                        // 日志解析异常时打印异常栈
                        parseException.printStackTrace();
                    }
                }
            }
        });
        // 等待任务完成
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parseLogLine(String line) {
        Map<String, String> logEntry = new HashMap<>();
        List<String> result = new ArrayList<>();
        // 正则表达式模式
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        // 找到所有引号内的内容
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        // 获取 request 和 local_time 的值
        for (int i = 0; i < result.size() - 1; i = i + 2) {
            if (result.get(i).equals("request") || result.get(i).equals("local_time")) {
                logEntry.put(result.get(i), result.get(i + 1));
            }
        }

        return logEntry;
    }

    private static final Pattern ECOLOGY_BACKUP_TEMP_DIR_PATTERN = Pattern.compile(
        "^" + Pattern.quote("ecology_backup_temp_") +
            "(?:[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$");

    private static boolean isEcologyBackupTempDirName(String dirName) {
        if (StringUtils.isBlank(dirName)) {
            return false;
        }
        if (!dirName.startsWith("ecology_backup_temp_")) {
            return false;
        }
        String suffix = dirName.substring("ecology_backup_temp_".length());
        if (suffix.isEmpty()) {
            return false;
        }
        if (ECOLOGY_BACKUP_TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        return suffix.length() >= 32;
    }

}
