package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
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
}
