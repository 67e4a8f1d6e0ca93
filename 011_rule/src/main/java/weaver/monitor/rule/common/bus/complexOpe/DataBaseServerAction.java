package weaver.monitor.rule.common.bus.complexOpe;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.base.scan.manager.DatabaseServerInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.websocket.WebSocketSender;

/**
 * The database servers of the service page: their state (the port answers) and their start and
 * stop through the robot on their host (the service manager's unit of the database).
 */
public class DataBaseServerAction {

    private static final DataBaseServerAction INSTANCE = new DataBaseServerAction();

    public static DataBaseServerAction getInstance() {
        return INSTANCE;
    }

    private static DatabaseServerInfo find(String id) {
        for (DatabaseServerInfo db : DatabaseServerInfoManager.getInstance().allDatabaseServerInfos()) {
            if (db.getId().equals(id)) {
                return db;
            }
        }
        throw new IllegalArgumentException("数据库服务器不存在: " + id);
    }

    /** The server with its state, also pushed to the page. */
    public DatabaseServerInfo getStatus(String id, String targetPage) {
        DatabaseServerInfo db = find(id);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(db.getIp(), Integer.parseInt(StringUtils.defaultIfBlank(db.getPort(), "3306"))), 3000);
            db.setStatus(1);
        } catch (Exception e) {
            db.setStatus(0);
        }
        new WebSocketSender().send(db, targetPage);
        return db;
    }

    public Map<String, Object> startDbServer(String id, String targetPage) {
        return systemctl("start", id, targetPage);
    }

    public Map<String, Object> stopDbServer(String id, String targetPage) {
        return systemctl("stop", id, targetPage);
    }

    private Map<String, Object> systemctl(String action, String id, String targetPage) {
        DatabaseServerInfo db = find(id);
        String unit = StringUtils.containsIgnoreCase(db.getUrl(), "postgresql") ? "postgresql" : "mysql";
        Map<String, Object> rs = CreateServerService.remoteExeShell(db.getIp(), "systemctl " + action + " " + unit, "db-" + action);
        getStatus(id, targetPage);
        return rs;
    }
}
