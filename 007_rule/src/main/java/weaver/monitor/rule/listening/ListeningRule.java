/*
 * Checks configured server files for watched text and logs what it finds. Loading the class starts
 * a one-thread listener on V9 or V10 platforms. Each scheduled run reloads the watch options and
 * keeps only servers named in the add or delete maps. It turns each such server's watched paths
 * into MachineFilePath objects and hands them to the add and delete checks. Those checks read the
 * file locally when the path's machine is the master monitor and remotely otherwise, then insert
 * one log row per matching fragment through the mapper.
 */
package weaver.monitor.rule.listening;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cache.CoreConfigWarningCommonCache;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mapper.ServerCoreConfigLogMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.listening.common.entity.MachineFilePath;
import weaver.monitor.rule.listening.file.ServerCoreConfigListener;
import weaver.monitor.util.SpringContextUtil;

public class ListeningRule extends CronScheduleRuleTemplate {

    private static final String PROP_NAME = "config-listener.properties";

    private ServerCoreConfigLogMapper serverCoreConfigLogMapper;

    static {
        // Runs once, at class load; if the one-thread pool already reports an active task it is
        // shut down with shutdownNow instead of being given another listener.
        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
        if (((ThreadPoolExecutor) executorService).getActiveCount() != 0) {
            executorService.shutdownNow();
        } else {
            // The listener is started only on the V9 or V10 platforms; elsewhere the pool is left
            // idle.
            if (PlatformConfigHelper.isServicesAasV9() || PlatformConfigHelper.isServicesAasV10()) {
                executorService.execute(new ServerCoreConfigListener());
            }
        }
    }

    public ListeningRule() {
        // The mapper is looked up from the Spring context when the rule is built, so the context
        // must be ready by then; both checks use it for every insert.
        this.serverCoreConfigLogMapper = SpringContextUtil.getBean(ServerCoreConfigLogMapper.class);
    }


    @Override
    public void process() {
        // 1.初始化文件监听配置信息
        CoreConfigWarningCommonCache.init();

        // 2.根据serverInfo找到文件监听信息
        ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream().filter(serverInfo -> {
            // A server passes when its name is a key in either option map; the two blocks below
            // test each map on its own, so one server can get both checks in a run.
            return CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName()) || CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName());
        }).forEach(serverInfo -> {
            // The try covers one server, so an error on it is printed and the loop goes on to the
            // next server.
            try {

                // 3.判断是否存在add选项
                if (CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName())) {
                    // Each watched path is resolved against the server directory, with the id of
                    // the server's machine.
                    executeWatchAdd(CoreConfigWarningCommonCache.watchAddOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new MachineFilePath(serverInfo.getMachineInfo().getId(), new File(serverInfo.getServerDir(), path).getAbsolutePath(), serverInfo, CoreConfigWarningCommonCache.watchAddOption.get(serverInfo.getServerName()).get(path))).collect(Collectors.toList()));
                }

                // 4.判断是否存在delete选项
                if (CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName())) {
                    // Same mapping as the add branch, but the ops of each path come from the
                    // delete map.
                    executeWatchDelete(CoreConfigWarningCommonCache.watchDeleteOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new MachineFilePath(serverInfo.getMachineInfo().getId(), new File(serverInfo.getServerDir(), path).getAbsolutePath(), serverInfo, CoreConfigWarningCommonCache.watchDeleteOption.get(serverInfo.getServerName()).get(path))).collect(Collectors.toList()));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        });


    }

    /**
     * Logs a DELETE row for each watched fragment the file does not contain, and a missing file
     * yields no rows at all. Example: ops ["a", "b"] with file text "xa" give one row, for "b".
     */
    private void executeWatchDelete(List<MachineFilePath> collect) {
        for (MachineFilePath machineFilePath : collect) {
            File file = new File(machineFilePath.getFilePath());
            // The master machine's file is read from local disk; any other machine's file is
            // reached through RemoteFileUtil.
            if (MachineInfoManager.getInstance().isMasterMonitor(machineFilePath.getMachineId())) {
                if (!file.exists()) {
                    continue;
                }
                for (String op : machineFilePath.getOps()) {

                    // 如果在本地文件中找不到该内容, 那么进行记录
                    if (!FileUtil.read(file.getAbsolutePath()).contains(op)) {
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(file.getName()).filePath(file.getAbsolutePath()).changeType("DELETE").machineId("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").changeTime(new Date()).lineNums(null).changeContents(op).build();
                        // An insert failure is printed and the loop moves on to the next fragment.
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Existence is checked by the machine's IP, while the read below goes by machine
                // id.
                if (!RemoteFileUtil.exists(file.getAbsolutePath(), machineFilePath.getServerInfo().getMachineInfo().getIp())) {
                    continue;
                }
                for (String op : machineFilePath.getOps()) {
                    // 如果在远程机器文件中找不到该内容, 那么进行记录
                    String fileValues = RemoteFileUtil.read(file.getAbsolutePath(), machineFilePath.getMachineId());
                    // A null remote read writes no row for that fragment.
                    if (fileValues != null && !fileValues.contains(op)) {
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(file.getName()).filePath(file.getAbsolutePath()).changeType("DELETE").machineId(machineFilePath.getMachineId()).changeTime(new Date()).lineNums(null).changeContents(op).build();
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 基于文件的add选项去执行
     */
    private void executeWatchAdd(List<MachineFilePath> machineFilePaths) {

        // Mirror of the delete check: an ADD row is written for each fragment the file does
        // contain. No earlier result is kept, so a fragment still present gives a new row on every
        // run. Example: ops ["a", "b"] with file text "xa" give one row, for "a".
        for (MachineFilePath machineFilePath : machineFilePaths) {

            File file = new File(machineFilePath.getFilePath());
            if (MachineInfoManager.getInstance().isMasterMonitor(machineFilePath.getMachineId())) {
                if (!file.exists()) {
                    continue;
                }
                for (String op : machineFilePath.getOps()) {
                    // 如果在本地文件中找到该内容, 那么进行记录
                    if (FileUtil.read(file.getAbsolutePath()).contains(op)) {
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(file.getName()).filePath(file.getAbsolutePath()).changeType("ADD").machineId("4a2d64d6-458d-4b37-98fd-045fd4ad22a5").changeTime(new Date()).lineNums(null).changeContents(op).build();
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (!RemoteFileUtil.exists(file.getAbsolutePath(), machineFilePath.getServerInfo().getMachineInfo().getIp())) {
                    continue;
                }
                for (String op : machineFilePath.getOps()) {
                    // 如果在远程机器文件中找到该内容, 那么进行记录
                    String fileValues = RemoteFileUtil.read(file.getAbsolutePath(), machineFilePath.getMachineId());
                    // As in the delete check, a null read writes nothing.
                    if (fileValues != null && fileValues.contains(op)) {
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder().id(UUID.randomUUID().toString()).fileName(file.getName()).filePath(file.getAbsolutePath()).changeType("ADD").machineId(machineFilePath.getMachineId()).changeTime(new Date()).lineNums(null).changeContents(op).build();
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


}
