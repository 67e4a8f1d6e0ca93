package weaver.monitor.rule.common.warn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import weaver.monitor.LaidOutMonitor;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * The monitor with rule-WarningRule, WarningRule every two seconds, the stand-in warn receiver
 * that the webhook way (6) pushes to, the Elasticsearch and Nacos stand-ins.
 */
abstract class WarningMonitor extends LaidOutMonitor {

    protected static final String RECEIVER = "http://127.0.0.1:" + standIn("warnreceiver");

    protected static final String NACOS = "127.0.0.1:" + standIn("nacos");

    protected static final String ES = "http://127.0.0.1:" + standIn("elasticsearch");

    static {
        edit("rules/rule-WarningRule/rule.properties", "WarningRule.cron=0 */1 * * * ?", "WarningRule.cron=*/2 * * * * ?");
        // a sample or two is enough to judge
        setting("warning.server.minSampleCount=1\nwarning.server.minTimeSpanSeconds=0\nwarn.way.url.6=" + RECEIVER + "/webhook/WXWork\n"
                + "elk.elasticsearch.outside.install=1\ndisk.warn.first.suppress.cooldown=3600\nwarn.db.connect.count=0\n");
        System.setProperty("nacos.addr", NACOS);
        edit("app/config/esPool.properties", "es.ip=\nes.port=9200", "es.ip=127.0.0.1\nes.port=" + ES.substring(ES.lastIndexOf(':') + 1));
        // a build that laid out later parts leaves their clusters here: the host's real handle samples, which the monitor's
        // own collection and the robot's reports record under the robot's address, would outweigh RobotWarnIT's sample
        for (String cluster : new String[]{"rule-serverLocalCollectRule", "rule-server"}) {
            FileUtils.deleteQuietly(HOME.resolve("rules/" + cluster).toFile());
        }
        // WarningRuleIT's silent option; the push consumer reads the file once, at the first push of any class here
        try {
            Files.writeString(HOME.resolve("app/config/warn-silent.properties"), "夜间句柄=00:00-23:59\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts stubs/&lt;name&gt;/&lt;name&gt; on a free port with args, returns the port.
     */
    protected static int standIn(String name, String... args) {
        try {
            int port = freePort();
            List<String> command = new ArrayList<>(List.of("python3", "../stubs/" + name + "/" + name, String.valueOf(port)));
            command.addAll(List.of(args));
            Process standIn = new ProcessBuilder(command).inheritIO().start();
            // the classes of this part share the monitor and its stand-ins: they go with the JVM
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            for (int i = 0; i < 50; i++) {
                try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                    return port;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException(name + " did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void edit(String file, String from, String to) {
        try {
            Path path = HOME.resolve(file);
            Files.writeString(path, Files.readString(path).replace(from, to));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void setting(String lines) {
        try {
            Files.writeString(HOME.resolve("app/config/systemSetting.properties"), "\n" + lines, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void awaitCluster() throws InterruptedException {
        await(() -> RuleRecorder.getInstance().getLatestRule("rule-WarningRule") != null, 60, "rule-WarningRule not loaded");
    }

    /**
     * A machine in use (on a loopback address, so nothing leaves this host).
     */
    protected void machine(String id, String ip) {
        jdbcTemplate.update("insert into machine_info(id, ip, machine_name, machine_type, monitor_dir, enable) values(?, ?, ?, 'linux', '/opt', '1')", id, ip, id);
    }

    /**
     * An enabled service of the type on the machine, port 8080.
     */
    protected void server(String id, String name, String type, String machineId) {
        jdbcTemplate.update("insert into server_info(id, server_name, server_type, machine_id, enable, server_port) values(?, ?, ?, ?, '1', '8080')",
                id, name, type, machineId);
    }

    /**
     * An E10 micro service of the monitor's own machine, port 8080, as the robot's service scan there
     * reports it with its process id.
     */
    protected void reportedServer(String id, String name, long pid) {
        DataPacket packet = new DataPacket();
        packet.setRule("base");
        packet.setAction("RobotScanServerInfoHandler");
        packet.setSign(jdbcTemplate.queryForObject("select ip from machine_info where id = ?", String.class, MachineInfoManager.MASTER_MACHINE_ID));
        packet.setBody(JSON.toJSON(List.of(Map.of("id", id, "serverName", name, "servertype", "E10_MICRO", "serverport", "8080",
                "enable", "1", "pid", pid))));
        ReceiveMsgListener.getInstance().handler(packet);
    }

    /**
     * An enabled option on a seeded data source, pushed by the ways given.
     */
    protected void option(String id, String name, int category, String datasourceId, String ways, String high, String middle, String low) {
        jdbcTemplate.update("insert into warn_center_option(id, warnName, category, datasourceId, warnWayId, high, middle, low, highFrequency,"
                + " middleFrequency, lowFrequency, enable, deleted) values(?, ?, ?, ?, ?, ?, ?, ?, 1800, 1800, 1800, 1, 0)",
                id, name, category, datasourceId, ways, high, middle, low);
    }

    /**
     * The titles of the warnings the monitor kept (log way) for the option.
     */
    protected List<String> logged(String optionId) {
        return jdbcTemplate.queryForList("select title from warning_message where msg_type = ?", String.class, optionId);
    }

    /**
     * What the stand-in receiver was sent for the option (its fields).
     */
    protected static List<JSONObject> received(String optionId) {
        try {
            String json = IOUtils.toString(new URL(RECEIVER + "/received"), StandardCharsets.UTF_8);
            return JSON.parseArray(json, JSONObject.class).stream().map(r -> r.getJSONObject("fields"))
                    .filter(f -> optionId.equals(f.getString("msgType"))).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
