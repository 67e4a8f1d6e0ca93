package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.server.ServerRobot.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.robot.core.util.IPUtil;

/**
 * One test per job group of the server plugin, each through the robot's start: POST robot as the
 * monitor posts, or the job fired through the robot's scheduler, with what the stand-in monitor
 * receives.
 */
class ServerPluginIT {

    static File file(String path, String content) throws Exception {
        File file = new File(ROOT, path);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    static String path(String path) {
        return new File(ROOT, path).getAbsolutePath();
    }

    static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(ROOT, path), StandardCharsets.UTF_8);
    }

    /**
     * Posts the action, asserts the robot answered status 1 and returns its data.
     */
    static Object ok(String action, String... params) throws Exception {
        JSONObject result = post(action, params);
        assertEquals(1, result.getIntValue("status"), action + " " + result);
        return result.get("data");
    }

    static JSONObject body(DataPacket packet) {
        return (JSONObject) packet.getBody();
    }

    @Test
    void metricsCollection() throws Exception {
        Set<String> jobs = new StdSchedulerFactory().getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(PLUGIN))
                .stream().map(JobKey::getName).collect(Collectors.toSet());
        assertEquals(Set.of("jobCollectServer", "jobCheckServer", "jobTopH", "jobArthasKillServer", "jobNginxLogArchiverByTime",
                "jobNginxLogArchiverBySize"), jobs);
        int from = RECEIVED.size();
        trigger("jobCollectServer");
        trigger("jobTopH");
        trigger("jobCheckServer");
        assertFalse(body(awaitData(from, "SystemInfoPacketHandler")).getString("hostName").isEmpty());
        JSONObject cpu = body(awaitData(from, "CpuPacketHandler"));
        assertTrue(cpu.getFloatValue("cpuUsage") >= 0 && cpu.getIntValue("maxUsePid") > 0, cpu.toString());
        JSONObject mem = body(awaitData(from, "MemPacketHandler"));
        assertTrue(mem.getDoubleValue("memUsage") > 0 && mem.getIntValue("maxPid") > 0, mem.toString());
        assertTrue(body(awaitData(from, "LoadavgPacketHandler")).getIntValue("total") > 0);
        JSONObject detail = body(awaitData(from, "CpuDetailPacketHandler"));
        assertEquals(100, detail.getFloatValue("us") + detail.getFloatValue("sy") + detail.getFloatValue("ni") + detail.getFloatValue("idVal")
                + detail.getFloatValue("wa") + detail.getFloatValue("hi") + detail.getFloatValue("si") + detail.getFloatValue("st"), 1, detail.toString());
        assertTrue(body(awaitData(from, "ServerHandlePacketHandler")).getLongValue("maxHandles") > 0);
        assertTrue(body(awaitData(from, "TopHCollectHandler")).getString("content").contains("PID"));
        assertTrue(body(awaitData(from, "ThreadsPacketHandler")).getIntValue("threads") > 0);
        assertTrue(body(awaitData(from, "PortsPacketHandler")).getIntValue("usePorts") > 0);
        assertNotNull(body(awaitData(from, "UserPacketHandler")).get("loginUsers"));
        JSONArray disks = (JSONArray) awaitData(from, "DiskSpacePacketHandler").getBody();
        assertTrue(disks.getJSONObject(0).getIntValue("total") > 0);
        assertTrue(new File(HOME, "collect/monitor-robot-server/cpu").list().length > 0);
    }

    @Test
    void metricActions() throws Exception {
        trigger("jobCollectServer");
        awaitData(RECEIVED.size(), "CpuDetailPacketHandler");
        long pid = ProcessHandle.current().pid();
        Map<String, Predicate<Object>> table = Map.ofEntries(
                Map.entry("CPU", d -> ((JSONObject) d).getIntValue("maxUsePid") > 0),
                Map.entry("MEM", d -> ((JSONObject) d).getDoubleValue("memUsage") > 0),
                Map.entry("IO", d -> d instanceof JSONArray),
                Map.entry("USER", d -> ((JSONObject) d).containsKey("loginUsers")),
                Map.entry("PORT", d -> ((JSONObject) d).containsKey("usePorts")),
                Map.entry("THREAD", d -> ((JSONObject) d).containsKey("threads")),
                Map.entry("NET", d -> d instanceof JSONArray),
                Map.entry("LOADAVG", d -> ((JSONObject) d).getIntValue("total") > 0),
                Map.entry("TIME", d -> Math.abs((Long) d - System.currentTimeMillis()) < 60000),
                Map.entry("DISK", d -> ((String) d).matches("(.+:\\d+:\\d+:\\d+@)+")),
                Map.entry("getProcessMemTop10", d -> ((JSONArray) d).size() == 10),
                Map.entry("getProcessCpuTop10", d -> ((JSONArray) d).size() == 10),
                Map.entry("FREE_MACHINE_MEM", d -> ((Number) d).longValue() > 0),
                Map.entry("getRobotPID", d -> ((Number) d).longValue() == pid));
        for (Map.Entry<String, Predicate<Object>> row : table.entrySet()) {
            Object data = ok(row.getKey());
            assertTrue(row.getValue().test(data), row.getKey() + " " + data);
        }
        JSONArray java = (JSONArray) ok("getOsProcesses", "filterNames", "java", "filterPaths", "");
        assertTrue(java.stream().anyMatch(p -> ((JSONObject) p).getLongValue("processID") == pid));
        assertTrue(((String) ok("DiskCapacity", "path", ROOT.getPath())).endsWith("%"));
        double usage = ((Number) ok("getDiskUsage", "dirPath", ROOT.getPath())).doubleValue();
        assertTrue(usage > 0 && usage < 100);
        assertTrue(((Number) ok("getDiskFree", "dirPath", ROOT.getPath())).longValue() > 0);
        assertEquals(HOME.getAbsolutePath(), ok("systemProp", "key", "monitor.home"));
    }

    @Test
    void scriptsAndCommands() throws Exception {
        String script = file("scripts/run.sh", "echo progress $1\necho '##monitor-script-result##'\necho result $(pwd)\n").getPath();
        String dir = path("scripts");
        int from = RECEIVED.size();
        String[] run = {"shellPath", "sh " + script + " one", "execPath", dir, "overTime", "60000", "mark", "run", "targetPage", "page-1", "dataType", "log"};
        assertEquals("result " + dir + "\n", ok("EXEC_SCRIPT", concat(run, "serverName", "svc", "installPath", dir, "port", "8080")));
        DataPacket progress = awaitData(from, "ScriptScrollShowHandler");
        assertEquals("ui", progress.getRule());
        assertEquals(Map.of("targetPage", "page-1", "dataType", "log", "msg", "progress one"), body(progress));
        from = RECEIVED.size();
        assertTrue(((String) ok("EXEC_SCRIPT_PUSH_MSG", run)).endsWith("result " + dir + "\n"));
        await(DataPacket.class, from, p -> "ScriptScrollShowHandler".equals(p.getAction()) && body(p).getString("msg").startsWith("result"));
        assertEquals("progress one\n##monitor-script-result##\nresult " + dir + "\n", ok("EXEC_SCRIPT_NORMAL", concat(run, "writeLog", "1")));
        assertEquals("progress two\n##monitor-script-result##\nresult " + dir, ok("EXEC_SCRIPT_JAVA", concat(run, "shellPath", "sh " + script + " two")));
        assertEquals(0, post("EXEC_SCRIPT_JAVA", concat(run, "shellPath", "exit 3")).getIntValue("status"));
        assertTrue(((String) ok("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER", concat(run, "shellPath", "/x/bin/javac -version"))).startsWith("javac "));
        file("scripts/svc/bin/run.sh", "");
        assertEquals("result " + dir + "/svc\n", ok("EXEC_SCRIPT_INSTALL", concat(run, "execPath", dir + "/svc", "serverName", "svc", "targetPath", dir,
                "targetPort", "8081", "lastIp", "127.0.0.2", "newIp", "127.0.0.1", "lastPort", "8080", "lastPath", "/opt/svc")));
        assertEquals(true, ok("executeShell", "executePath", dir, "executeCmd", "echo shell > out.txt"));
        assertEquals("shell\n", read("scripts/out.txt"));
        assertEquals(false, ok("executeShell", "executePath", dir, "executeCmd", "exit 2"));
        assertEquals(java.util.List.of("hello"), ok("execSystemCommand", "command", "echo hello"));
        assertEquals(true, ok("execSystemCommand", "command", "touch done.txt", "installPath", dir));
        assertTrue(new File(dir, "done.txt").isFile());
    }

    @Test
    void fileOperations() throws Exception {
        String a = path("files/a.txt");
        ok("writeFile", "filePath", a, "fileContent", "alpha");
        assertEquals("alpha\n", read("files/a.txt"));
        ok("writeToFile", "filePath", path("files/b.txt"), "content", "one\ntwo");
        assertEquals(java.util.List.of("one", "two"), ok("readFile", "fileName", path("files/b.txt")));
        assertEquals("one\ntwo\n", ok("read", "fileName", path("files/b.txt")));
        assertEquals(0, post("read", "fileName", path("files/none.txt")).getIntValue("status"));
        assertEquals(true, ok("updateFile", "filePath", a, "source", "alpha", "target", "beta", "check", "gamma"));
        assertEquals("beta", ((String) ok("getFileContent", "path", a)).trim());
        assertEquals(0, post("updateFile", "filePath", a, "source", "alpha", "target", "x", "check", "").getIntValue("status"));
        new File(a).setExecutable(true);
        ok("writeToFilePreservePermissions", "filePath", a, "content", "kept");
        assertTrue(new File(a).canExecute());
        assertEquals("kept\n", read("files/a.txt"));
        assertEquals(Set.of("a.txt", "b.txt"), Set.copyOf((JSONArray) ok("fileList", "path", path("files"))));
        JSONObject detail = ((JSONArray) ok("fileDetailList", "path", path("files"))).stream().map(o -> (JSONObject) o)
                .filter(o -> "b.txt".equals(o.getString("fileName"))).findFirst().get();
        assertEquals(8, detail.getIntValue("fileSize"));
        assertEquals(true, ok("exists", "path", a));
        assertEquals(Map.of(a, true, path("none"), false), ok("filesExists", "paths", JSONArray.toJSONString(java.util.List.of(a, path("none")))));
        assertEquals(true, ok("listFileLengthGt0", "path", path("files")));
        assertEquals(true, ok("isDirectory", "file", path("files")));
        assertEquals(5, ((Number) ok("getFileSize", "file", a)).intValue());
        assertEquals(Map.of("a.txt", 5, "b.txt", 8), ok("getFileSizeBatch", "files", "a.txt,b.txt", "dirPath", path("files")));
        assertTrue(((Number) ok("getDiskSpace", "directory", ROOT.getPath())).longValue() > 0);
        ok("copyFile", "source", path("files"), "target", path("copy"), "type", "dir");
        ok("copyFile", "source", a, "target", path("copy/c.txt"), "type", "file");
        assertEquals("kept\n", read("copy/c.txt"));
        ok("moveFile", "path", path("copy"), "targetPath", path("moved"));
        assertFalse(new File(ROOT, "copy").exists());
        assertEquals("one\ntwo\n", read("moved/b.txt"));
        ok("deleteFile", "path", path("moved/c.txt"));
        ok("deleteFile", "path", path("moved"));
        assertFalse(new File(ROOT, "moved").exists());
        assertEquals(0, post("deleteFile", "path", path("moved")).getIntValue("status"));
        ok("createDir", "path", path("made/deep"));
        assertTrue(new File(ROOT, "made/deep").isDirectory());
        assertEquals(true, ok("COPY_DIR", "srcPath", path("made"), "zipPath", "${monitor.home}/bak/made.zip", "targetPath", path("files")));
        assertTrue(new File(HOME, "bak/made.zip").length() > 0 && new File(ROOT, "files/made/deep").isDirectory());
        file("big/x/data.bin", "x".repeat(2 * 1024 * 1024));
        JSONArray large = (JSONArray) ok("getLargeDirectory", "path", path("big"), "threshold", "1", "currentPartitionOnly", "true");
        assertEquals(path("big/x"), large.getJSONObject(0).getString("path"));
        JSONArray largest = (JSONArray) ok("getLargeSize", "path", path("big"), "topN", "1", "skipPaths", "[]");
        assertTrue(largest.toJSONString().contains("data.bin"), largest.toJSONString());
        new File(a).setExecutable(false);
        assertEquals(true, ok("power", "filePath", a));
        assertTrue(new File(a).canExecute());
        String user = System.getProperty("user.name");
        JSONObject info = (JSONObject) ok("getFilePermissionInfo", "file", path("files"));
        assertEquals(user, info.getString("user"));
        assertEquals(3, info.getJSONArray("childUser").size());
        JSONObject access = (JSONObject) ok("checkFileAccess", "filePath", a);
        assertTrue(access.getBooleanValue("readable") && access.getBooleanValue("writable") && user.equals(access.getString("owner")));
        assertEquals(Set.of("a.txt", "b.txt", "made"), Set.copyOf((JSONArray) ok("queryConfigList", "configPath", path("files"))));
        ok("safeRenameDirectory", "sourcePath", path("files/made"), "targetPath", path("renamed"));
        assertTrue(new File(ROOT, "renamed/deep").isDirectory());
        File old = file("keep/old.txt", "old");
        old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        file("keep/new.txt", "new");
        ok("clearDirectoryRetain1Day", "dirPath", path("keep"), "test", "/no-such-part/");
        assertEquals(Set.of("new.txt"), Set.of(new File(ROOT, "keep").list()));
        assertEquals(true, ok("backupAndDelFile", "filePath", path("keep/new.txt")));
        assertFalse(new File(ROOT, "keep/new.txt").exists());
        assertTrue(new File(HOME, "app/fusionTmp/" + path("keep/new.txt").replace("/", "_") + "/new.txt").isFile());
        file("files/p.properties", "a=1\nb=2\n");
        assertEquals(true, post("PropUtilRemoveKey", "filePath", path("files/p.properties"), "key", "a").get("data"));
        assertEquals("b=2", read("files/p.properties").lines().filter(l -> !l.startsWith("#")).collect(Collectors.joining()));
    }

    static Set<String> entries(String zip) throws Exception {
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            return file.stream().map(java.util.zip.ZipEntry::getName).filter(n -> !n.endsWith("/")).collect(Collectors.toSet());
        }
    }

    @Test
    void zipUnzipAndSend() throws Exception {
        file("zip/src/a.txt", "A");
        file("zip/src/sub/b.txt", "B");
        ok("zipFile", "path", path("zip/src"), "targetPath", path("zip/out/src.zip"));
        assertEquals(Set.of("src/a.txt", "src/sub/b.txt"), entries(path("zip/out/src.zip")));
        ok("UNZIP", "srcPath", path("zip/out/src.zip"), "dest", path("zip/u1"));
        ok("UNZIP2PATH", "source", path("zip/out/src.zip"), "dest", path("zip/u2"));
        ok("unzipFile", "srcPath", path("zip/out/src.zip"), "dest", path("zip/u3"));
        for (String dest : new String[]{"u1", "u2", "u3"}) {
            assertEquals("B", read("zip/" + dest + "/src/sub/b.txt"));
        }
        assertEquals(0, post("UNZIP", "srcPath", path("zip/none.zip"), "dest", path("zip/u4")).getIntValue("status"));

        int from = RECEIVED.size();
        post("NETTY_SEND", "sourcePath", path("zip/out/src.zip"), "destPath", "/monitor/in", "overTime", "3000");
        FilePacket sent = await(FilePacket.class, from, p -> "src.zip".equals(p.getDestFileName()));
        assertEquals("/monitor/in", sent.getDestPath());
        assertEquals(new File(ROOT, "zip/out/src.zip").length(), sent.getContent().length);

        file("zip/svc/webapps/ROOT/index.jsp", "page");
        file("zip/svc/logs/catalina.out", "log");
        file("zip/svc/webapps/ROOT/WEB-INF/classes/data/d.txt", "data");
        JSONObject backup = post("serviceCompression", "serverDir", path("zip/svc"), "serverName", "svc.zip", "realBakPath", path("zip/bak"));
        assertEquals(path("zip/bak/svc.zip"), backup.get("data"), backup.toString());
        assertEquals(Set.of("webapps/ROOT/index.jsp"), entries(path("zip/bak/svc.zip")));
        // a service name without extension is the archive's name as it is
        JSONObject bare = post("serviceCompression", "serverDir", path("zip/svc"), "serverName", "svc", "realBakPath", path("zip/bak"));
        assertEquals(path("zip/bak/svc"), bare.get("data"), bare.toString());
        assertEquals(Set.of("webapps/ROOT/index.jsp"), entries(path("zip/bak/svc")));
        assertEquals("fileNotExists", post("serviceCompression", "serverDir", path("zip/none"), "serverName", "x.zip", "realBakPath", path("zip/bak")).get("data"));

        file("front/a.js", "var a;");
        file("front/b.js", "var b;");
        ok("compressFrontResource", "dirPath", path("front"), "files", "a.js?v=1234abcd,b.js", "fileType", "js", "packName", "p.js", "pageHash", "h1");
        String merged = read("front/build/.merge-dist/h1/js/p.js");
        assertTrue(merged.startsWith("/*a.js?v=1234abcd*/\nvar a;\n/*b.js*/\nvar b;\n") && merged.contains("jsonpLoadCallback"), merged);
    }

    @Test
    void configEdits() throws Exception {
        String props = file("conf/app.properties", "# kept\nport=80\nname=app\n").getPath();
        String[] prop = {"fileName", props, "operation"};
        assertEquals("80", ok("configAction", concat(prop, "query", "key", "port")));
        ok("configAction", concat(prop, "update", "key", "port", "value", "81"));
        ok("configAction", concat(prop, "update", "propMap", "{\"name\":\"web\"}"));
        ok("configAction", concat(prop, "save", "data", "{\"extra\":\"1\"}"));
        assertEquals(Map.of("port", "81", "name", "web", "extra", "1"), ok("configAction", concat(prop, "queryAll")));
        assertEquals("1", ok("configAction", "fileName", "e-monitor-robot", "operation", "query", "key", "restart"));
        String yml = file("conf/app.yml", "spring:\n  datasource:\n    url: jdbc:h2:mem\n").getPath();
        assertEquals("jdbc:h2:mem", ok("configAction", "fileName", yml, "operation", "query", "key", "spring.datasource.url"));
        ok("configAction", "fileName", yml, "operation", "update", "key", "spring.datasource.url", "value", "jdbc:h2:file");
        ok("configAction", "fileName", yml, "operation", "save", "data", "{\"server\":{\"port\":8080}}");
        assertEquals("server:\n  port: 8080\n", read("conf/app.yml"));

        String xml = file("conf/server.xml", "<Server port=\"8005\"><Service><Connector port=\"8080\" protocol=\"HTTP/1.1\"/>"
                + "<Connector port=\"8009\" protocol=\"AJP/1.3\"/><Engine><Host appBase=\"webapps\">www</Host></Engine></Service></Server>").getPath();
        String sh = file("conf/start.sh", "#!/bin/sh\nJAVA_OPTS=\"-Xmx512m -Xms256m\"\n# -Xmx1m\n").getPath();
        Object[][] table = {{props, "1", "port", "82"}, {yml, "2", "server.port", "9090"}, {xml, "3", "/Server/Service/Engine/Host", "web"},
                {sh, "4", "-Xmx(\\d+)m", "1024"}};
        for (Object[] row : table) {
            String[] params = {"filePath", (String) row[0], "fileType", (String) row[1], "configMatch", (String) row[2]};
            JSONObject changed = (JSONObject) ok("modifyConfig", concat(params, "value", (String) row[3], "configVerify", "\\w+"));
            assertEquals(true, changed.get("status"), changed.toString());
            assertEquals(row[3], ok("getConfigValue", params));
        }
        assertEquals(false, ((JSONObject) ok("modifyConfig", "filePath", sh, "fileType", "4", "configMatch", "-Xmx(\\d+)m", "value", "1g",
                "configVerify", "\\d+")).get("status"));
        assertTrue(new File(HOME, "configTmp").list().length >= 4);

        assertEquals(java.util.List.of("JAVA_OPTS=\"-Xmx1024m -Xms256m\""), ok("getMonitorConfigValue", "configMatch", "-Xms", "filePath", sh));
        assertEquals(true, ok("updateMonitorConfigValue", "oldValue", "-Xms256m", "newValue", "-Xms512m", "filePath", sh));
        assertTrue(read("conf/start.sh").contains("-Xmx1024m -Xms512m"));
        assertEquals("获取成功", post("getTomcatXmlAttribute", "contextXmlPath", xml, "tagName", "Server", "attributeName", "port").getString("msg"));
        assertEquals("8005", post("getTomcatXmlAttribute", "contextXmlPath", xml, "tagName", "Server", "attributeName", "port").get("data"));
        assertEquals("8009", post("getTomcatXmlTag", "contextXmlPath", xml, "tagName", "Connector", "attributeName", "protocol", "attributeValue", "AJP/1.3").get("data"));
        String nginx = file("conf/nginx.conf", "http {\n    access_log logs/access.log main;\n}\n").getPath();
        post("editNginxConfig", "nginxConfPath", nginx, "editStatus", "false");
        assertEquals("http {\n#access_log logs/access.log main;\n}\n", read("conf/nginx.conf"));
        post("editNginxConfig", "nginxConfPath", nginx, "editStatus", "true");
        assertTrue(read("conf/nginx.conf").contains("\naccess_log logs/access.log main;"));

        ok("setMonitorProp", "config", "system-event-options.properties", "key", "systemLogEventOptions", "value", "[]");
        assertEquals("[]", props(new File(HOME, "conf/system-event-options.properties")).get("systemLogEventOptions"));
        assertEquals("1", post("changeJstackOpen", "jstackOpen", "1").getString("isOpen"));
        assertEquals("1", props(new File(HOME, "conf/robot.properties")).get("jstackOpen"));

        String catalina = file("tomcat/bin/catalina.sh", "#!/bin/sh\nexport JAVA_HOME=/old/jdk\necho start\n").getPath();
        assertEquals(true, ok("ADD_CONFIG", "catalinaPath", catalina, "value", "umask 0022", "type", "addConfig"));
        assertEquals(true, ok("ADD_CONFIG", "catalinaPath", catalina, "value", "", "type", "checkFileExist"));
        assertEquals(true, ok("UPDATE_CONFIG", "catalinaPath", catalina, "value", "export JAVA_HOME=/new/jdk"));
        assertEquals("/new/jdk", ok("GET_CONFIG_VALUE", "catalinaPath", catalina, "value", "JAVA_HOME"));
        assertEquals(true, ok("UPDATE_CONFIG_TOMCAT", "catalinaPath", catalina));
        assertEquals(path("tomcat"), ok("GET_CONFIG_VALUE", "catalinaPath", catalina, "value", "CATALINA_BASE"));
        assertEquals(true, ok("DELETE_CONFIG", "catalinaPath", catalina, "value", "umask"));
        assertFalse(read("tomcat/bin/catalina.sh").contains("umask"));
        String weapp = file("nginx/conf.d/weapp.conf", "upstream e { server 10.1.2.3:8080; }\nlocation / { proxy_pass http://10.1.2.4:80; }\n").getPath();
        assertEquals(true, ok("NGINX_HOTFIX", "weappPath", weapp, "isStandAlone", "1"));
        assertEquals("upstream e { server 127.0.0.1:8080; }\nlocation / { proxy_pass http://127.0.0.1:80; }\n", ok("GET_NGINX_CONFIG", "catalinaPath", weapp));
    }

    static java.util.Properties props(File file) throws Exception {
        java.util.Properties properties = new java.util.Properties();
        try (java.io.Reader reader = new java.io.FileReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void cleanupAndNginxArchiving() throws Exception {
        file("clean/logs/app.log", "log");
        file("clean/logs/app.2020-01-01.log", "old");
        file("clean/logs/readme.txt", "keep");
        assertEquals(true, ok("clearLog", "timeDiff", String.valueOf(System.currentTimeMillis() + 86400000L), "fileName", "app",
                "logPath", path("clean/logs"), "serverName", "svc", "warringClear", "0"));
        assertEquals(Set.of("app.log", "readme.txt"), Set.of(new File(ROOT, "clean/logs").list()));
        assertEquals("", read("clean/logs/app.log"));
        file("clean/dump/old.hprof", "heap");
        String start = file("clean/bin/start.sh", "JAVA_OPTS=\"-XX:HeapDumpPath=" + path("clean/dump") + "/x.hprof -Xmx1g\"\n").getPath();
        ok("deleteDump", "configMatch", "HeapDumpPath", "filePath", start);
        assertFalse(new File(ROOT, "clean/dump/old.hprof").exists());
        file("clean/lib/a.jar", "");
        file("clean/lib/b.war", "");
        file("clean/lib/c.txt", "");
        assertEquals(true, ok("DELETE_JAR_WAR", "destDir", path("clean/lib")));
        assertEquals(Set.of("c.txt"), Set.of(new File(ROOT, "clean/lib").list()));
        file("clean/around/svc/uninstall.sh", "touch " + path("clean/around-uninstalled"));
        file("clean/around/redis1/uninstall_redis.sh", "touch " + path("clean/redis-uninstalled"));
        file("clean/around/redis", "");
        assertEquals(true, ok("CLEAR_AROUND_SERVER", "paths", path("clean/around/svc") + "," + path("clean/around/redis"), "physicallyDelete", "true"));
        file("clean/e10/bin/shutdown.sh", "touch " + path("clean/e10-stopped"));
        assertEquals(true, ok("CLEAR_E10_SERVER", "paths", path("clean/e10"), "physicallyDelete", "true"));
        for (int i = 0; i < 50 && new File(ROOT, "clean/e10").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(ROOT, "clean/around-uninstalled").exists() && new File(ROOT, "clean/redis-uninstalled").exists()
                && new File(ROOT, "clean/e10-stopped").exists() && !new File(ROOT, "clean/e10").exists());
        file("clean/bak/ecology_backup_temp_0123456789abcdef0123456789abcdef/f", "");
        file("clean/bak/keep/f", "");
        assertEquals(1, ok("cleanTempFiles", "bakupPath", path("clean/bak")));
        assertEquals(Set.of("keep"), Set.of(new File(ROOT, "clean/bak").list()));
        ok("cleanTempFiles", "tempFolderPath", path("clean/bak/keep"));
        assertFalse(new File(ROOT, "clean/bak/keep").exists());

        // the nginx of conf/env.properties, which the robot's service scan loads; the monitor sets the
        // archive settings through configAction
        int from = RECEIVED.size();
        new StdSchedulerFactory().getScheduler().triggerJob(new JobKey("jobScanApp", "e-monitor-robot-core"));
        assertTrue(awaitData(from, "RobotScanServerInfoHandler").getBody().toString().contains(path("nginx")));
        file("nginx/logs/access.log", "a".repeat(100));
        file("nginx/logs/error.log", "e");
        file("nginx/logs/archive/2000-01-01/access.log", "old");
        file("nginx/logs/archive/junk.tmp", "");
        ok("configAction", "fileName", "e-monitor-robot", "operation", "update", "key", "nginxLogArchiveMaxSizeMB", "value", "0");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        trigger("jobNginxLogArchiverBySize");
        File bySize = awaitFile("nginx/logs/archive/" + today, 2);
        assertEquals("", read("nginx/logs/access.log"));
        assertEquals(100, java.util.Arrays.stream(bySize.listFiles()).filter(f -> f.getName().startsWith("access.log.")).findFirst().get().length());
        file("nginx/logs/access.log", "b");
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        trigger("jobNginxLogArchiverByTime");
        assertEquals("b", FileUtils.readFileToString(new File(awaitFile("nginx/logs/archive/" + yesterday, 1), "access.log"), StandardCharsets.UTF_8));
        assertFalse(new File(ROOT, "nginx/logs/archive/2000-01-01").exists());
        post("clearDirtyNginxDir");
        assertFalse(new File(ROOT, "nginx/logs/archive/junk.tmp").exists());
    }

    /**
     * The directory once it holds count entries, waiting up to 10s.
     */
    static File awaitFile(String path, int count) throws InterruptedException {
        File dir = new File(ROOT, path);
        for (int i = 0; i < 100 && (dir.list() == null || dir.list().length < count); i++) {
            Thread.sleep(100);
        }
        assertTrue(dir.list() != null && dir.list().length >= count, path);
        return dir;
    }

    @Test
    void migrationAndEnvChecks() throws Exception {
        file("mig/node/webapps/ROOT/WEB-INF/classes/com/x/Sign.class", "");
        assertEquals("OK", ok("MigrationRenameFile", "installPath", path("mig/node"), "dataStr", "20240101"));
        String moved = path("mig/bak_20240101_node");
        assertEquals(true, ok("registerServerDet", "installPath", moved, "signClassStr", "x.Sign.class,y.None.class"));
        assertEquals(false, ok("registerServerDet", "installPath", moved, "signClassStr", "y.None.class"));
        file("mig/e10/e10-server/svc-a/f", "");
        file("mig/e10/weaver-im/im-a/f", "");
        assertEquals(java.util.List.of("svc-a"), ok("unregisteredServerDet", "basePath", path("mig/e10")));
        file("mig/new/bin/catalina.sh", "#!/bin/sh\nSERVER=10.0.0.1\nPEER=10.0.0.10\nHOME=/opt/old/node\n");
        assertEquals("OK", ok("MODIFY_SERVER", "installPath", path("mig/new"), "sourceIp", "10.0.0.1", "targetIp", "127.0.0.1",
                "jdkPath", "/opt/jdk", "sourceInstallPath", "/opt/old/node"));
        assertEquals("#!/bin/sh\nexport JAVA_HOME=/opt/jdk\nSERVER=127.0.0.1\nPEER=10.0.0.10\nHOME=" + path("mig/new") + "\n", read("mig/new/bin/catalina.sh"));
        assertEquals(0, post("MODIFY_SERVER", "installPath", path("mig/none"), "sourceIp", "a", "targetIp", "b", "jdkPath", "", "sourceInstallPath", "c").getIntValue("status"));
        int port = ((Number) ok("getRandomFreePort", "start", "20000", "end", "20100")).intValue();
        assertTrue(port >= 20000 && port <= 20100);
        new java.net.ServerSocket(port).close();
        assertEquals("OK", ok("CHECK"));
        assertEquals("代理连通性正常！", ok("agentConnect"));
        assertEquals(System.getProperty("java.home"), ok("GET_JAVAHOME"));
        JSONObject env = (JSONObject) ok("ENV_CHECK");
        assertEquals(System.getProperty("java.version"), env.getString("javaVersion"));
        assertTrue(env.getIntValue("cpuCores") > 0 && env.getLongValue("totalMemoryMB") > 0);
        file("mig/lib/fastjson-1.2.83.jar", "");
        file("mig/lib/fastjson-1.2.9.jar", "");
        file("mig/lib/own.jar", "");
        assertEquals(1, ok("mvLib", "libPath", path("mig/lib"), "targetPath", path("mig/lowlib")));
        assertEquals(Set.of("fastjson-1.2.9.jar"), Set.of(new File(ROOT, "mig/lowlib").list()));
        assertEquals(Map.of("own.jar", true, "gone.jar", false), ok("split_test", "jarname", "own.jar,gone.jar", "libPath", path("mig/lib")));

        file("mig/im/bin/start.sh", "#!/bin/sh\r\necho im\r\n");
        file("mig/im/conf/im.conf", "a=1\r\n");
        ok("covertFile", "source", path("mig/im"));
        assertEquals("#!/bin/sh\necho im\n", read("mig/im/bin/start.sh"));
        assertEquals("a=1\r\n", read("mig/im/conf/im.conf"));

        // the environment check script runs for each server of conf/install.conf; its JSON answer decides
        String check = file("mig/check.sh", "echo '##monitor-script-result##'\ncat " + path("mig/target/check_env.conf")
                + " | grep -q SERVER_PORT=8080 && echo '{\"status\":\"true\"}' || echo '{\"status\":\"false\",\"data\":\"{}\"}'\n").getPath();
        String[] precheck = {"shellPath", "sh " + check, "execPath", path("mig"), "overTime", "60000", "mark", "check", "targetPage", "precheck", "targetPath", path("mig/target"),
                "dataType", "env", "javaHome", "/opt/jdk"};
        FileUtils.writeStringToFile(new File(HOME, "conf/install.conf"), "svc=8080\n", StandardCharsets.UTF_8);
        assertEquals(true, ok("EXEC_SCRIPT_PRECHECK", precheck));
        assertTrue(read("mig/target/check_env.conf").contains("JAVA_HOME=/opt/jdk"));
        FileUtils.writeStringToFile(new File(HOME, "conf/install.conf"), "svc=9090\n", StandardCharsets.UTF_8);
        assertEquals(false, post("EXEC_SCRIPT_PRECHECK", precheck).get("data"));
        new File(HOME, "conf/install.conf").delete();
    }

    /**
     * A server on 127.0.0.1 that answers a WebSocket upgrade with 101 and echoes anything else.
     */
    static java.net.ServerSocket probeServer() throws Exception {
        java.net.ServerSocket server = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (java.net.Socket socket = server.accept()) {
                    byte[] buffer = new byte[4096];
                    String in = new String(buffer, 0, socket.getInputStream().read(buffer), StandardCharsets.UTF_8);
                    java.util.regex.Matcher key = java.util.regex.Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(in);
                    String out = !key.find() ? "echo:" + in : "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                            .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII))) + "\r\n\r\n";
                    socket.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    void networkProbes() throws Exception {
        try (java.net.ServerSocket server = probeServer()) {
            String port = String.valueOf(server.getLocalPort());
            assertEquals(true, ok("checkPort", "port", port));
            assertTrue(((String) ok("netstat")).contains(":" + port));
            assertEquals("echo:ping", ok("tcp", "host", "127.0.0.1", "port", port, "input", "ping"));
            int closed = freePort();
            assertEquals(false, ok("checkPort", "port", String.valueOf(closed)));
            JSONObject tcps = (JSONObject) ok("tcps", "host", "127.0.0.1", "ports", "[" + port + "," + closed + "]", "input", "hi");
            assertEquals("echo:hi", tcps.getString(port));
            assertTrue(tcps.getString(String.valueOf(closed)).startsWith("error: "));
            assertEquals(true, ok("webSocket", "url", "ws://127.0.0.1:" + port + "/im/socket"));
            assertEquals(false, ok("webSocket", "url", "ws://127.0.0.1:" + closed + "/im/socket"));
            assertTrue(((String) ok("getHttp", "url", "http://127.0.0.1:" + PORT + "/version.json")).contains("V1.0.0"));
            assertEquals(0, post("getHttp", "url", "http://127.0.0.1:" + closed + "/").getIntValue("status"));
        }
    }

    @Test
    void tomcatUpgradeOnLinux() throws Exception {
        file("tu/node/bin/catalina.sh", "#!/bin/sh\r\nJAVA_OPTS=-Xmx2g\r\n");
        file("tu/node/conf/server.xml", "<Server port=\"8105\"><Service><Connector port=\"8180\" protocol=\"HTTP/1.1\"/>"
                + "<Connector port=\"8109\" protocol=\"AJP/1.3\"/></Service></Server>");
        file("tu/node/webapps/ROOT/index.jsp", "app");
        file("tu/pkg/tomcat/bin/catalina.sh", "#!/bin/sh\n");
        file("tu/pkg/tomcat/lib/catalina.jar", "9.0.99");
        file("tu/pkg/tomcat/conf/server.xml", "<Server port=\"8005\"><Service><Connector port=\"8080\" protocol=\"HTTP/1.1\" URIEncoding=\"UTF-8\"/>"
                + "<Connector port=\"8009\" protocol=\"AJP/1.3\"/></Service></Server>");
        assertEquals(0, new ProcessBuilder("tar", "-czf", path("tu/tomcat.tar.gz"), "-C", path("tu/pkg"), "tomcat").start().waitFor());
        String[] upgrade = {"installPath", path("tu/node"), "tomcatFile", path("tu/tomcat.tar.gz"), "targetId", "upgrade-page", "ip", "127.0.0.1",
                "backupTimestamp", "20240101120000", "serverName", "node", "serverPort", "8180"};
        int from = RECEIVED.size();
        assertEquals("success", ok("upgradeMiddleware", upgrade));
        assertEquals("9.0.99", read("tu/node/lib/catalina.jar"));
        assertEquals("app", read("tu/node/webapps/ROOT/index.jsp"));
        assertEquals("#!/bin/sh\nJAVA_OPTS=-Xmx2g\n", read("tu/node/bin/catalina.sh"));
        assertTrue(new File(ROOT, "tu/node/bin/catalina.sh").canExecute());
        String xml = read("tu/node/conf/server.xml");
        assertTrue(xml.contains("port=\"8105\"") && xml.contains("port=\"8180\"") && xml.contains("port=\"8109\"") && xml.contains("URIEncoding"), xml);
        assertEquals("#!/bin/sh\r\nJAVA_OPTS=-Xmx2g\r\n", read("tu/tomcat-update-bak/20240101120000/node/bin/catalina.sh"));
        DataPacket progress = await(DataPacket.class, from, p -> "ScriptScrollShowHandler".equals(p.getAction()));
        assertEquals("upgrade-page", body(progress).getString("targetPage"));
        assertTrue(body(progress).getString("msg").contains("node ip 127.0.0.1"));

        // a failure before the move leaves the service alone; after it, the old tree is moved back from the backup
        JSONObject missing = post("upgradeMiddleware", concat(upgrade, "tomcatFile", path("tu/none.tar.gz")));
        assertEquals("升级包文件不存在", missing.getString("msg"));
        assertTrue(new File(ROOT, "tu/node/lib/catalina.jar").isFile());
        // the Windows zip package a master sends to every robot is refused before the move
        assertEquals(0, new ProcessBuilder("zip", "-qr", path("tu/apache-tomcat-9.0.99.zip"), "tomcat").directory(new File(ROOT, "tu/pkg")).start().waitFor());
        JSONObject zip = post("upgradeMiddleware", concat(upgrade, "tomcatFile", path("tu/apache-tomcat-9.0.99.zip"), "backupTimestamp", "20240103120000"));
        assertEquals("升级包格式不支持", zip.getString("msg"));
        assertEquals("app", read("tu/node/webapps/ROOT/index.jsp"));
        FileUtils.deleteDirectory(new File(ROOT, "tu/node/webapps"));
        JSONObject noWebapps = post("upgradeMiddleware", concat(upgrade, "backupTimestamp", "20240102120000"));
        assertEquals("原webapps目录不存在", noWebapps.getString("msg"));
        assertEquals("#!/bin/sh\nJAVA_OPTS=-Xmx2g\n", read("tu/node/bin/catalina.sh"));
        assertFalse(new File(ROOT, "tu/tomcat-update-bak/20240102120000/node").exists());
    }

    @Test
    void diagnostics() throws Exception {
        File threads = new File(HOME, "collect/monitor-robot-ecology/thread/svc-1/stack.log");
        FileUtils.writeStringToFile(threads, "2024-05-01 10:00:00\n\"main\" first\n2024-05-01 10:05:00\n\"main\" second\n"
                + "2024-05-01 10:10:00\n\"main\" third\n", StandardCharsets.UTF_8);
        assertEquals("2024-05-01 10:05:00\n\"main\" second\n", ok("getOneStackContent", "dir", "svc-1", "endTime", "2024-05-01 10:07:00"));

        File arthas = new File("/tmp/arthasfile/" + ROOT.getName());
        try {
            FileUtils.writeStringToFile(new File(arthas, "UserService.class"), "", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(arthas, "Other.class"), "", StandardCharsets.UTF_8);
            JSONObject names = post("getAllClassName", "serverName", ROOT.getName(), "className", "UserService.java");
            assertEquals(arthas + "/UserService.class", names.get("data"));
        } finally {
            FileUtils.deleteQuietly(arthas);
        }
        String source = file("arthas/A.java", "class A {\n}\n").getPath();
        post("arthasCreateJavaFileEdit", "filepath", source, "type", "addByLineNum", "logContent", "  int a;", "lineNum", "1");
        assertEquals("行号:0|class A {\n行号:1|  int a;\n行号:2|}\n", post("arthasCreateJavaFileEdit", "filepath", source, "type", "get").get("data"));
        post("arthasCreateJavaFileEdit", "filepath", source, "type", "delete");
        assertFalse(new File(source).exists());

        String md5 = "0123456789abcdef0123456789abcdef";
        // the command logs lie in logs/ of the robot home
        file("robot/logs/stack.log", "MD5: " + md5 + "\nCMD: ls -l\nENV: PATH=/bin\nSTACK:\nat a.B.c(B.java:1)\n---\n");
        file("robot/logs/ms-agent.log", "2024-05-01 10:00:00,123 [main] INFO agent [" + md5 + "] cmd: [ls -l] - env: [PATH=/bin] - totalCount: [7] - todayCount: [2]\n");
        JSONObject command = ((JSONArray) ok("getAllCommands")).getJSONObject(0);
        assertEquals("ls -l", command.getString("cmd"));
        assertEquals(7, command.getIntValue("totalCount"));
        assertEquals("at a.B.c(B.java:1)", command.getString("stackTrace"));
        JSONObject page = (JSONObject) ok("getRealTimeCmdLogs", "page", "1", "pageSize", "10");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("2024-05-01 10:00:00,123", page.getJSONArray("list").getJSONObject(0).getString("lastExecuteTime"));
        // a command new in both logs shows in the real-time list at once
        String md5b = "fedcba9876543210fedcba9876543210";
        FileUtils.writeStringToFile(new File(ROOT, "robot/logs/stack.log"), "MD5: " + md5b + "\nCMD: pwd\nENV: PATH=/bin\nSTACK:\nat a.B.d(B.java:2)\n---\n",
                StandardCharsets.UTF_8, true);
        FileUtils.writeStringToFile(new File(ROOT, "robot/logs/ms-agent.log"), "2024-05-01 11:00:00,000 [main] INFO agent [" + md5b
                + "] cmd: [pwd] - env: [PATH=/bin] - totalCount: [3] - todayCount: [1]\n", StandardCharsets.UTF_8, true);
        JSONObject latest = ((JSONObject) ok("getRealTimeCmdLogs", "page", "1", "pageSize", "10")).getJSONArray("list").getJSONObject(0);
        assertEquals(md5b, latest.getString("md5"));
        assertEquals(3, latest.getIntValue("totalCount"));

        assertTrue(ok("messageLogReader", "start", "2024-05-01 00:00:00", "end", "2024-05-02 00:00:00") instanceof String);

        String access = file("nginx/logs/access.json.log", "{\"local_time\":\"2024-05-01T10:00:00+08:00\",\"request\":\"GET /a HTTP/1.1\"}\n"
                + "{\"local_time\":\"2024-05-01T10:01:00+08:00\",\"request\":\"GET /a HTTP/1.1\"}\n"
                + "{\"local_time\":\"2024-05-01T10:02:00+08:00\",\"request\":\"GET /b HTTP/1.1\"}\n"
                + "{\"local_time\":\"2024-05-02T10:00:00+08:00\",\"request\":\"GET /c HTTP/1.1\"}\n").getPath();
        java.time.format.DateTimeFormatter local = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        java.time.ZonedDateTime at = java.time.ZonedDateTime.parse("2024-05-01T09:00:00+08:00").withZoneSameInstant(java.time.ZoneId.systemDefault());
        JSONArray counts = (JSONArray) ok("nginxAccessRequestMonitor", "logFilePath", access, "startTimeStr", at.format(local),
                "endTimeStr", at.plusHours(2).format(local));
        assertEquals(java.util.List.of(Map.of("uri", "GET /a HTTP/1.1", "count", 2), Map.of("uri", "GET /b HTTP/1.1", "count", 1)), counts);

        JSONObject heap = (JSONObject) ok("getMemInfo", "pid", String.valueOf(ProcessHandle.current().pid()));
        assertTrue(heap.containsKey("EC") && heap.containsKey("OU"), heap.toString());
    }

    /**
     * A second robot, started by README's command from the built robot home layout.
     */
    static Process startRobot(File home) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dmonitor.home=" + home.getAbsolutePath(), "-cp",
                new File("../002_core/target/robot/lib").getAbsolutePath() + "/*", "weaver.monitor.robot.core.MonitorRobot")
                .redirectErrorStream(true).redirectOutput(new File(home, "robot.out")).start();
    }

    @Test
    void nettyShutdownMarksTheRobotOff() throws Exception {
        File home = new File(ROOT, "robot2");
        int port = freePort();
        layOut(home, NETTY_PORT);
        FileUtils.writeStringToFile(new File(home, "conf/robot.properties"), "server.port=" + port + "\n", StandardCharsets.UTF_8, true);
        Predicate<LoginPacket> login = p -> p.getMonitorId().endsWith(":" + port + "/robot");
        Process robot = startRobot(home);
        try {
            await(LoginPacket.class, 0, login);
            try {
                post(port, "NettyShutdown");
            } catch (java.io.IOException e) {
                // the robot kills itself before it answers
            }
            assertTrue(robot.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
            assertEquals("1", props(new File(home, "conf/robot.properties")).get("nettyMarkOff_" + IPUtil.getInnerIp()));

            // started again, the robot drops the mark and joins again
            int from = RECEIVED.size();
            robot = startRobot(home);
            await(LoginPacket.class, from, login);
            String markOff = new String(new java.net.URL("http://127.0.0.1:" + port + "/nettyMarkOff.json").openStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("", com.alibaba.fastjson.JSON.parseObject(markOff).getString("nettyMarkOff"));
        } finally {
            robot.destroyForcibly().waitFor();
        }
    }

    static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
