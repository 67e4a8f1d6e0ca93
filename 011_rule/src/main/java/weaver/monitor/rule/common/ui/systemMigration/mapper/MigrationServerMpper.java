/*
 * Keeps a MIGRATION_SERVER_MESSAGE table of per-server migration records and rewrites related
 * server_machine and connection_db rows after a system migration. Loading the class creates the
 * table if it is missing, adds the xmx column and may widen the ip columns. All methods share one
 * static JdbcTemplate. insertData keeps only the newest migration_uuid's rows live, which lets
 * getTaskId and getMigrationUuid expect a single distinct value. Most database failures are logged
 * or swallowed rather than thrown.
 */
package weaver.monitor.rule.common.ui.systemMigration.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Every member reads the static jdbcTemplate, so the Spring context must already hold a
 * JdbcTemplate when this class is first loaded.
 */
@Component
public class MigrationServerMpper {

    private static String tableName = "MIGRATION_SERVER_MESSAGE";
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Uses MySQL-style auto_increment; flags such as deleted and isMasterNode are stored as
     * varchar, and queries compare them with numeric literals like deleted = 0.
     */
    private static String create_table_sql = " create table " + tableName + " (id int auto_increment primary key," +
            "taskId varchar(128) ,lastIp varchar(32),lastPort varchar(32),xmx varchar(32),serverName varchar(256),productName  varchar(256)," +
            "sourceFileName varchar(256),lastMachineId varchar(64) ,lastInstallPath varchar(512) ,migration_uuid varchar(128)," +
            "ip varchar(32) ,port varchar(32) ,installPath varchar(128) ,machineId varchar(64),isMasterNode varchar(10),deleted varchar(10),"
            + "createTime varchar(128),bakField varchar(10))";

    private static String insert_sql = " insert into " + tableName + " (taskId,lastIp,lastPort,xmx,serverName,productName," +
            "sourceFileName,lastMachineId,lastInstallPath,migration_uuid,ip,port,installPath,machineId,isMasterNode,deleted,createTime,bakField)" +
            " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Distinct taskId over live rows; getTaskId treats anything other than exactly one result as
     * no task.
     */
    private static String query_taskId_sql = " select distinct taskId from " + tableName + " where deleted = 0 ";

    private static String sql = "update connection_db set ip = ? where ip=?";

    /**
     * The placeholder order is (new ip, old ip), so every connection_db row whose ip equals
     * sourceIp is switched to tragetIp.
     */
    public static void updateConnectionDb(String tragetIp, String sourceIp) {
        SystemMigrationLogger.info("变更connection_db表中的信息sql:" + sql + "//tragetIp:" + tragetIp + "//sourceIp:" + sourceIp);
        jdbcTemplate.update(sql, new Object[]{tragetIp, sourceIp});
    }

    /**
     * Rows are changed only if server_machine_migration has a row with the same server_name; LIMIT
     * 1 picks one db_id when several rows match.
     */
    public static String updateServerMachineDbid = " UPDATE server_machine s" +
            " SET db_id = ( SELECT m.db_id " +
            " FROM server_machine_migration m " +
            " WHERE s.server_name = m.server_name" +
            " LIMIT 1)" +
            " WHERE EXISTS (" +
            " SELECT 1 FROM server_machine_migration m WHERE s.server_name = m.server_name) ";

    //更新迁移后的db_id和task_id
    public static void updateMigrationServerMachineDbId() {

        // Each of the three steps has its own try block, so a failure in one step is logged and
        // the later steps still run.
        try {
            SystemMigrationLogger.info("updateServerMachineDbid:" + updateServerMachineDbid);
            jdbcTemplate.execute(updateServerMachineDbid);
            jdbcTemplate.execute("update server_machine set db_bind =1 where server_type ='E10_MICRO' and deleted =0 ");
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("更新数据抛出异常:" + e.toString());
        }

        //将最后一次的taskId统一更新为这一次重新创建的taskId
        try {
            String taskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // A null taskId, or one only one character long, skips the blanket update.
            if (null != taskId && taskId.length() > 1) {
                // Has no WHERE clause, so every server_machine row gets the same task_id; the
                // per-server_name step below then overrides it where it can.
                String sql = " update server_machine set task_id=?";
                SystemMigrationLogger.info("统一更新task_id:" + sql + "///taskId:" + taskId);
                jdbcTemplate.update(sql, new Object[]{taskId});
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("更新sql抛出异常" + e);
        }

        //按server_name重新更新taskId
        try {
            // Must run after the blanket update, or that update would undo it. Only migration rows
            // with enable = 1, status = 4 and deleted = 0 supply or qualify a task_id; other
            // server_machine rows keep the blanket value.
            String updateTaskIdSql = "UPDATE server_machine s " +
                    "SET task_id = (SELECT m.task_id " +
                    "FROM server_machine_migration m " +
                    "WHERE s.server_name = m.server_name " +
                    "AND m.enable = 1 AND m.status = 4 AND m.deleted = 0 " +
                    "LIMIT 1) " +
                    "WHERE EXISTS (SELECT 1 FROM server_machine_migration m " +
                    "WHERE s.server_name = m.server_name " +
                    "AND m.enable = 1 " +
                    "AND m.status = 4" +
                    " AND m.deleted = 0)";

            SystemMigrationLogger.info("按server_name精确更新task_id:" + updateTaskIdSql);
            int updateCount = jdbcTemplate.update(updateTaskIdSql);
            SystemMigrationLogger.info("按server_name精确更新task_id完成，影响行数:" + updateCount);

        } catch (Exception e) {
            SystemMigrationLogger.info("按server_name精确更新task_id异常（不影响迁移继续）:" + e.toString());
        }

    }


    static String connectionDBCountSql = "select count(1) as countNum from connection_db where enable =1  ";

    public static void handlerDBID() {
        // Stays "" if the count query fails, so neither branch below runs.
        String countNum = "";
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(connectionDBCountSql);
            if (null != mapList && mapList.size() > 0) {
                Map<String, Object> map = mapList.get(0);
                // Concatenating with "" turns the numeric count into text; a count of one becomes
                // "1".
                countNum = map.get("countNum") + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取connection_db中有几条数据抛出异常:" + e.toString());
        }

        //connection_db中只有一个数据源时直接更新
        if (countNum.equals("1")) {
            // Only E10_MICRO servers that are live with status 4 are bound, and all of them get
            // the same db_id.
            String updateSql = "update server_machine set db_id = (select max(id) from connection_db where enable = 1) " +
                    "where server_type='E10_MICRO' and deleted = 0 and status = 4";
            SystemMigrationLogger.info("Connection_db中只有一条数据，直接更新updateSql：" + updateSql);
            jdbcTemplate.execute(updateSql);
        } else if (countNum.length() > 0 && Integer.parseInt(countNum) > 1) {
        }
    }

    /**
     * Rows with no target ip or installPath are left out; xmx, migration_uuid and the other
     * bookkeeping columns are not selected.
     */
    private String query_All_entityList = " select taskId, lastIp,lastPort,serverName,productName,sourceFileName,lastMachineId, lastInstallPath,ip,port,installPath,isMasterNode," +
            "machineId from " + tableName + " where deleted = 0 and ip is not null and installPath is not null   ";

    public List<MigrationServerMessage> getEntityList() {
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_All_entityList);
            // Returns null, never an empty list, when there are no rows, and also on any error.
            if (null == mapList || mapList.size() <= 0) {
                return null;
            }
            List<MigrationServerMessage> entityList = new ArrayList<>();
            for (Map<String, Object> map : mapList) {
                // Spring's queryForList gives case-insensitive maps, so the camel-case keys match
                // however the database reports column names. A SQL NULL becomes the text "null"
                // here.
                String taskId = map.get("taskId") + "";
                String lastIp = map.get("lastIp") + "";
                String lastPort = map.get("lastPort") + "";
                String serverName = map.get("serverName") + "";
                String productName = map.get("productName") + "";
                String sourceFileName = map.get("sourceFileName") + "";
                String lastMachineId = map.get("lastMachineId") + "";
                String lastInstallPath = map.get("lastInstallPath") + "";
                String ip = map.get("ip") + "";
                String port = map.get("port") + "";
                String installPath = map.get("installPath") + "";
                String machineId = map.get("machineId") + "";
                String isMasterNode = map.get("isMasterNode") + "";

                MigrationServerMessage entity = new MigrationServerMessage();

                entity.setTaskId(taskId);
                entity.setLastPort(lastPort);
                entity.setLastIp(lastIp);
                entity.setServerName(serverName);
                entity.setSourceFileName(sourceFileName);
                entity.setLastMachineId(lastMachineId);
                entity.setLastInstallPath(lastInstallPath);
                entity.setProductName(productName);
                entity.setIp(ip);
                entity.setInstallPath(installPath);
                entity.setPort(port);
                entity.setMachineId(machineId);
                entity.setIsMasterNode(isMasterNode);

                entityList.add(entity);
            }

            return entityList;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("获取备份服务基础数据");
            return null;
        }

    }


    public String getTaskId() {
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_taskId_sql);

            //理论上应该只有一条数据
            if (null != mapList && mapList.size() == 1) {
                Map<String, Object> map = mapList.get(0);
                String taskId = map.get("taskId").toString();
                if (null != taskId && taskId.length() > 0) {
                    return taskId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("查询获取taskId异常:" + e.toString());
        }
        SystemMigrationLogger.info("未获取到唯一一条taskId：" + query_taskId_sql);
        return null;
    }

    /**
     * Depends on insertData retiring older uuids, which leaves at most one distinct live
     * migration_uuid.
     */
    private static String query_migrationUuid_sql = " select distinct migration_uuid from " + tableName + " where deleted = 0 ";

    public String getMigrationUuid() {
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(query_migrationUuid_sql);

            //理论上应该只有一条数据
            if (null != mapList && mapList.size() == 1) {
                Map<String, Object> map = mapList.get(0);
                String taskId = map.get("migration_uuid").toString();
                if (null != taskId && taskId.length() > 0) {
                    return taskId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("查询获取migration_uuid异常:" + e.toString());
        }
        SystemMigrationLogger.info("未获取到唯一一条migration_uuid：" + query_migrationUuid_sql);
        return null;
    }

    static {
        // Runs once per class load and checks whether the ip columns need widening.
        checkMachineInfoIP();
        // A failed existence check returns false, so creation is attempted and any error is only
        // logged.
        if (!checkTableExists(tableName)) {
            try {
                jdbcTemplate.execute(create_table_sql);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("创建全系统迁移基础数据表");
            }
        }
        // Runs on every load. create_table_sql already declares xmx, so on a new or
        // already-altered table the ALTER fails and the empty catch ignores it.
        addColumnField();
    }

    public static void addColumnField() {
        try {
            jdbcTemplate.execute("alter table " + tableName + " add column xmx varchar(32) ");
            SystemMigrationLogger.info("alter table " + tableName + " add column xmx varchar(32)");
        } catch (Exception e) {

        }
    }

    public boolean insertData(MigrationServerMessage entity) {
        try {
            // The 18 values follow the column order in insert_sql one for one; reordering either
            // breaks the mapping.
            jdbcTemplate.update(insert_sql, new Object[]{
                    entity.getTaskId(),
                    entity.getLastIp(),
                    entity.getLastPort(),
                    entity.getXmx(),
                    entity.getServerName(),
                    entity.getProductName(),
                    entity.getSourceFileName(),
                    entity.getLastMachineId(),
                    entity.getLastInstallPath(),
                    entity.getMigration_uuid(),
                    entity.getIp(),
                    entity.getPort(),
                    entity.getInstallPath(),
                    entity.getMachineId(),
                    entity.getIsMasterNode(),
                    entity.getDeleted(),
                    entity.getCreateTime(),
                    entity.getBakField()
            });

            //变更这次迁移的uuid以后，将旧的uuid全部置为无效，防止查询出旧数据
            String updateLastUUidSql = "update " + tableName + " set deleted = 1 where migration_uuid !=? ";
            // Retires every row from earlier migrations, so all live rows share the newest uuid.
            // If the entity's uuid is null, != NULL matches nothing in SQL and no row is retired.
            jdbcTemplate.update(updateLastUUidSql, new Object[]{entity.getMigration_uuid()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("插入数据失败:" + entity.toString());
            return false;
        }
    }

    public boolean logicDelete() {
        // Marks every row deleted, so getEntityList, getTaskId and getMigrationUuid return null
        // until new rows are inserted.
        String del_sql = " update " + tableName + " set deleted = 1  ";
        try {
            jdbcTemplate.execute(del_sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The migration_createTaskId.json event is closed only when the delete fails.
            MonitorCheckService.closeMutEvent("migration_createTaskId.json");
            SystemMigrationLogger.info("逻辑删除迁移表失败");
            return false;
        }
    }


    public static boolean checkTableExists(String tableName) {
        // Both sides are upper-cased and no schema is filtered, so a table with this name in any
        // visible schema counts as existing.
        String checkSql = "select 1 from information_schema.Tables where UPPER(Table_Name)=UPPER(?) ";
        // Upper-casing here is redundant with UPPER(?) in the query but harmless.
        String upperTableName = tableName.toUpperCase();
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql, upperTableName);
            if (mapList.size() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Length of the longest ip string in machine_info.
     */
    private static final String checkSql = "SELECT MAX(CHAR_LENGTH(ip)) AS ipLength  FROM machine_info";

    //machine_info中的ip长度超过15时，扩展迁移表ip字段的长度
    public static void checkMachineInfoIP() {
        try {
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(checkSql);
            if (mapList.size() > 0) {
                Map<String, Object> map = mapList.get(0);
                String ipLength = map.get("ipLength") + "";
                if (Integer.parseInt(ipLength) > 15) {

                    jdbcTemplate.execute("alter table " + tableName + " modify column lastIp varchar(128) ");
                    jdbcTemplate.execute("alter table " + tableName + " modify column ip varchar(128) ");

                    SystemMigrationLogger.info("扩展migration_server_message表的ip字段长度完成");
                }
            }
        } catch (Exception e) {

        }

    }

}
