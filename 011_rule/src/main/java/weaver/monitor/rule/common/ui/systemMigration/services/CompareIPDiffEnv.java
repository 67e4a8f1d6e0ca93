package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.IPUtil;

/**
 * The ips of an environment around a migration: the source writes them at packing
 * (migration/EnvIp_&lt;ip&gt;.txt) so an environment can tell it is the source.
 */
public class CompareIPDiffEnv {

    /**
     * Writes the ips of this environment (its machines and this machine's own) to
     * migration/EnvIp_&lt;this machine's ip&gt;.txt, comma-joined.
     */
    public boolean getNowEnvIpConfig() throws Exception {
        Set<String> ips = new LinkedHashSet<>(IPUtil.getInnerIps());
        for (MachineInfo machine : MachineInfoManager.getInstance().getMachineInfos()) {
            ips.add(machine.getIp());
        }
        ips.remove("127.0.0.1");
        File file = new File(ZipFolderService.MIGRATION_DIR, "EnvIp_" + IPUtil.getInnerIp() + ".txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join(",", ips).getBytes(StandardCharsets.UTF_8));
        SystemMigrationLogger.info("当前环境IP:" + ips);
        return true;
    }

    /**
     * After a migration: the source environment's ips (the EnvIp_&lt;ip&gt;.txt written on it, not
     * this machine's own) that the configs of this environment still name. "" when none is left,
     * else those ips with their files; "error" when no source record is here.
     */
    public String compareDiffEnvConfitTxt() throws Exception {
        String ownFile = "EnvIp_" + IPUtil.getInnerIp() + ".txt";
        File[] records = new File(ZipFolderService.MIGRATION_DIR).listFiles((dir, name) -> name.startsWith("EnvIp_") && name.endsWith(".txt") && !name.equals(ownFile));
        if (records == null || records.length == 0) {
            SystemMigrationLogger.info("找不到源环境的IP记录EnvIp_*.txt");
            return "error";
        }
        Set<String> sourceIps = new LinkedHashSet<>();
        for (File record : records) {
            for (String ip : new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).split(",")) {
                if (!ip.trim().isEmpty()) {
                    sourceIps.add(ip.trim());
                }
            }
        }
        sourceIps.removeAll(IPUtil.getInnerIps());
        for (MachineInfo machine : MachineInfoManager.getInstance().getMachineInfos()) {
            sourceIps.remove(machine.getIp());
        }
        List<String> left = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : new MigrationEnvIPCheck().parseAllConfigForIp().entrySet()) {
            if (sourceIps.contains(entry.getKey())) {
                left.add(entry.getKey() + entry.getValue());
            }
        }
        return left.isEmpty() ? "" : "迁移后配置中仍有源环境的IP:" + String.join(";", left);
    }
}
