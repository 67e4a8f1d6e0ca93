package weaver.monitor.rule.common.ui.systemMigration.services;

import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationServerMessage;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * The E10 side of a migration: the packed services of the source (MIGRATION_SERVER_MESSAGE, their
 * archives under migration/&lt;migration_uuid&gt;/) put on the target machines, the target's
 * server_machine rows, and the fixes after the install (duplicate rows, leveldb paths, the
 * source's ips and env configs left in the configs). Messages go to the migration page of wsUtil
 * and the migration log.
 */
public class MigrationE10Service {

    /** the migration folder of the monitor: migration/&lt;migration_uuid&gt;/ per migration */
    public static final String MIGRATION_DIR = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "migration";
    private static final Pattern LISTEN = Pattern.compile("(?m)^\\s*listen\\s+(?:[\\w.:\\[\\]]*:)?(\\d+)");

    protected static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    protected MigrationWsUtil wsUtil;

    public MigrationE10Service() {
    }

    public MigrationE10Service(MigrationWsUtil wsUtil) {
        this.wsUtil = wsUtil;
    }

    public void showMsg(String msg) {
        showMsg(msg, 0);
    }

    /** to the migration page (type 1 stops it) and the migration logs */
    public void showMsg(String msg, int type) {
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg, type);
        } else {
            SystemMigrationLogger.info(msg);
        }
        LogUtil.writeLog("xcMigation", "", msg);
    }

    /** the output of a middleware script: it prints true on success */
    public boolean checkResult(String out) {
        return out != null && out.trim().endsWith("true");
    }

    public void prepareInstallPacket() {
        MiddlewareContext.prepareInstallPacket();
    }

    /** the uuid of the running migration (migration/uuidFile.txt), null when none */
    public static String getMigrationUuid() {
        return StringUtils.trimToNull(readFile(MIGRATION_DIR + File.separator + "uuidFile.txt"));
    }

    /** replaces every sourceStr of the file with targetStr; false when it cannot be read or written */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            Path path = Paths.get(filePath);
            Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(sourceStr, targetStr).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("替换文件内容失败:" + filePath + " " + e);
            return false;
        }
    }

    /** the file's content, null when it cannot be read */
    private static String readFile(String filePath) {
        try {
            return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves weaver-im's packed archive (migration/&lt;uuid&gt;/&lt;sourceFileName&gt;) to its
     * target: in its config files (.properties, .txt, .conf, .sh) the source ip and install path
     * become the target's.
     */
    public boolean handleRobotNodeWeaverImMsg(MigrationDistributeEntity im, String migrationUuid, String ip) {
        File archive = new File(MIGRATION_DIR + File.separator + migrationUuid, im.getSourceFileName());
        File work = new File(archive.getParentFile(), archive.getName() + ".work");
        try {
            ZipUtil.unzip(archive, work, StandardCharsets.UTF_8);
            try (Stream<Path> files = Files.walk(work.toPath())) {
                for (Path p : files.filter(f -> f.toString().matches(".*\\.(properties|txt|conf|sh)$")).collect(Collectors.toList())) {
                    if (StringUtils.isNotBlank(im.getLastIp())) {
                        replaceFileStr(p.toString(), im.getLastIp(), ip);
                    }
                    if (StringUtils.isNotBlank(im.getLastInstallPath())) {
                        replaceFileStr(p.toString(), im.getLastInstallPath(), im.getInstallPath());
                    }
                }
            }
            ZipUtil.zip(work.getAbsolutePath(), archive.getAbsolutePath(), false);
            showMsg(ip + " weaver-im配置已替换为目标地址");
            return true;
        } catch (Exception e) {
            showMsg("weaver-im配置替换失败:" + e);
            return false;
        } finally {
            cn.hutool.core.io.FileUtil.del(work);
        }
    }

    /**
     * The source services of the migration as rows of server_machine for their task (E10 or
     * E10_MICRO, status 0), those not there yet; the count added.
     */
    public int insertServerMachine() {
        List<MigrationServerMessage> entities = new MigrationServerMpper().getEntityList();
        if (entities == null) {
            return 0;
        }
        int added = 0;
        for (MigrationServerMessage e : entities) {
            Integer exists = jdbcTemplate.queryForObject("select count(*) from server_machine where task_id = ? and server_name = ? and machine_id = ? "
                    + "and deleted = 0", Integer.class, e.getTaskId(), e.getServerName(), e.getMachineId());
            if (exists != null && exists > 0) {
                continue;
            }
            added += jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, deleted, enable, product_name, "
                    + "server_port, install_path, create_time) values (?, ?, ?, ?, 0, ?, 0, 1, ?, ?, ?, ?)", UUID.randomUUID().toString(),
                    "E10".equals(e.getServerName()) ? "E10" : "E10_MICRO", e.getServerName(), e.getMachineId(), e.getTaskId(), e.getProductName(),
                    e.getPort(), e.getInstallPath(), new Timestamp(System.currentTimeMillis()));
        }
        return added;
    }

    /**
     * The standalone E10 of the source on its target: its archive sent to the parent of the
     * install path and unpacked, the source's path and ip in its scripts turned into the
     * target's, its row installed (status 4); false at the first that fails.
     */
    public boolean migrationE10Server(String taskId) {
        String uuid = getMigrationUuid();
        List<MigrationServerMessage> entities = new MigrationServerMpper().getEntityList();
        if (uuid == null || entities == null) {
            showMsg("未找到迁移的服务信息，暂停迁移", 1);
            return false;
        }
        for (MigrationServerMessage e : entities) {
            File archive = new File(MIGRATION_DIR + File.separator + uuid, e.getSourceFileName());
            String parent = Paths.get(e.getInstallPath()).getParent().toString();
            boolean ok = archive.isFile() && XcShellUtils.sendFileRemote(e.getIp(), archive.getAbsolutePath(), parent)
                    && XcShellUtils.doLinuxShellRemote2(e.getIp(), "cd " + parent + " && unzip -o -q " + archive.getName()).isSuccess();
            if (ok && !StringUtils.equals(e.getLastInstallPath(), e.getInstallPath())) {
                ok = XcShellUtils.doLinuxShellRemote2(e.getIp(), "cd " + e.getInstallPath() + " && grep -rl '" + e.getLastInstallPath()
                        + "' --include=*.sh . | xargs -r sed -i 's#" + e.getLastInstallPath() + "#" + e.getInstallPath() + "#g'").isSuccess();
            }
            if (ok && StringUtils.isNotBlank(e.getLastIp()) && !StringUtils.equals(e.getLastIp(), e.getIp())) {
                ok = XcShellUtils.doLinuxShellRemote2(e.getIp(), "cd " + e.getInstallPath() + " && grep -rl '" + e.getLastIp()
                        + "' --include=*.sh . | xargs -r sed -i 's#" + IpChangeService.ipPattern(e.getLastIp()) + "#" + e.getIp() + "#g'").isSuccess();
            }
            showMsg(String.format("[ %s ][ %s ]迁移结果:%s", e.getIp(), e.getServerName(), ok));
            if (!ok) {
                showMsg(e.getServerName() + "迁移失败，迁移暂停", 1);
                return false;
            }
            jdbcTemplate.update("update server_machine set status = 4, install_path = ?, enable = 1 where task_id = ? and server_name = ? and machine_id = ? "
                    + "and deleted = 0", e.getInstallPath(), taskId, e.getServerName(), e.getMachineId());
        }
        return true;
    }

    /**
     * The rows of the same service on the same machine in use more than once: the newest kept,
     * the others marked deleted; the count marked.
     */
    public static int checkMigrationDuplicateRecord(MigrationWsUtil wsUtil) {
        List<Map<String, Object>> groups = jdbcTemplate.queryForList("select server_name, machine_id from server_machine where deleted = 0 "
                + "group by server_name, machine_id having count(1) > 1");
        int marked = 0;
        for (Map<String, Object> g : groups) {
            List<String> ids = jdbcTemplate.queryForList("select id from server_machine where server_name = ? and machine_id = ? and deleted = 0 "
                    + "order by create_time desc", String.class, g.get("server_name"), g.get("machine_id"));
            for (String id : ids.subList(1, ids.size())) {
                marked += jdbcTemplate.update("update server_machine set deleted = 1 where id = ?", id);
            }
        }
        String msg = "server_machine重复记录检测完成，标记删除" + marked + "条";
        if (wsUtil != null) {
            wsUtil.sendWsMessage(msg);
        } else {
            SystemMigrationLogger.info(msg);
        }
        return marked;
    }

    /**
     * For a source below baseline 25.05.01, whose services kept the env entries in their own
     * configs: the entries of the Nacos backup's weaver-env.properties that a service config of
     * the config center lacks are written into weaver-env.properties of the center again; true
     * when pushed (or nothing to do).
     */
    public static boolean handleConvergedConfig(String migrationUuid) {
        File env = new File(MIGRATION_DIR + File.separator + migrationUuid + File.separator + "nacosData", "weaver-env.properties");
        if (!env.isFile()) {
            SystemMigrationLogger.info("nacos备份中没有weaver-env.properties，无需处理env收敛");
            return true;
        }
        String current = StringUtils.defaultString(NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, "weaver-env.properties"));
        java.util.Properties backup = weaver.monitor.util.PropUtil.getProperties(env);
        StringBuilder added = new StringBuilder(current);
        for (String key : backup.stringPropertyNames()) {
            if (!Pattern.compile("(?m)^\\s*" + Pattern.quote(key) + "\\s*[=:]").matcher(current).find()) {
                added.append(added.length() == 0 || added.charAt(added.length() - 1) == '\n' ? "" : "\n")
                        .append(key).append('=').append(backup.getProperty(key)).append('\n');
            }
        }
        if (added.length() == current.length()) {
            return true;
        }
        boolean ok = NacosUtil.publish(NacosUtil.DEFAULT_GROUP, "weaver-env.properties", added.toString());
        SystemMigrationLogger.info("env收敛配置恢复结果:" + ok);
        return ok;
    }

    /** the nginx port of the source (the first listen of its packed conf.d), "" when unknown */
    public static String getSourceNginxPort() {
        String uuid = getMigrationUuid();
        File zip = uuid == null ? null : new File(MIGRATION_DIR + File.separator + uuid, "sourceNnginxConfig.zip");
        if (zip == null || !zip.isFile()) {
            return "";
        }
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
            for (java.util.zip.ZipEntry entry : java.util.Collections.list(zf.entries())) {
                if (!entry.getName().endsWith(".conf")) {
                    continue;
                }
                Matcher m = LISTEN.matcher(new String(zf.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                if (m.find()) {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("读取源nginx端口失败:" + e);
        }
        return "";
    }

    /**
     * The configs of the config center that still hold an ip of the source
     * (migration/&lt;uuid&gt;/sourceServerIp.txt) that is none of this machine's; reported.
     */
    public List<String> checkSourceIpExistNowEnv(String migrationUuid) {
        String ips = readFile(MIGRATION_DIR + File.separator + migrationUuid + File.separator + "sourceServerIp.txt");
        List<String> found = new ArrayList<>();
        if (StringUtils.isBlank(ips)) {
            return found;
        }
        List<String> now = IPUtil.getInnerIps();
        List<String> source = Arrays.stream(ips.trim().split(",")).map(String::trim).filter(ip -> !ip.isEmpty() && !now.contains(ip))
                .collect(Collectors.toList());
        for (String dataId : weaver.monitor.rule.common.ui.manage.MicroServerManager.getInstance().queryAllMicroDataId()) {
            String content = NacosUtil.getConfig(NacosUtil.DEFAULT_GROUP, dataId);
            if (content != null && source.stream().anyMatch(content::contains)) {
                found.add(dataId);
            }
        }
        if (!found.isEmpty()) {
            showMsg("以下配置中仍包含源环境IP，请检查：" + String.join(",", found));
        }
        return found;
    }

    /**
     * The leveldb nodes after the migration: WEAVER_IM_LEVELDB_PATH of each node's
     * config/imConfig.txt points into its new install path; true when every node took it.
     */
    public boolean migrationEndHandlerLevelDb(String migrationUuid) {
        boolean ok = true;
        for (Map<String, Object> row : ServerMachineManager.getInstance().queryByServerName("weaver-im-leveldb")) {
            String installPath = (String) row.get("install_path");
            boolean done = RemoteFileUtil.updatePropFile(installPath + "/config/imConfig.txt", "WEAVER_IM_LEVELDB_PATH", installPath + "/leveldb",
                    (String) row.get("ip"));
            showMsg(String.format("[ %s ]leveldb路径处理结果:%s", row.get("ip"), done));
            ok &= done;
        }
        return ok;
    }

    /**
     * export JAVA_HOME=javaPath at the head of the start script catalinaPath (replacing one
     * there).
     */
    public boolean exportJavaHomePath(String javaPath, String catalinaPath) {
        try {
            Path path = Paths.get(catalinaPath);
            List<String> lines = new ArrayList<>(Files.readAllLines(path));
            lines.removeIf(l -> l.trim().startsWith("export JAVA_HOME="));
            lines.add(lines.isEmpty() || !lines.get(0).startsWith("#!") ? 0 : 1, "export JAVA_HOME=" + javaPath);
            Files.write(path, lines);
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("设置JAVA_HOME失败:" + e);
            return false;
        }
    }
}
