/*
 * Watches the configuration files of servers that this node is master monitor for, and records
 * line-level changes to them. run gathers the relative paths from the add and delete watch caches
 * for each such server, resolves them under the server directory, and hands the list to execute.
 * execute blocks on a WatchService and keeps the last seen text of each file in a map keyed by
 * absolute path. When a listed file reports a modify event and its text has changed,
 * compareAndPrintDiff diffs the old and new lines and stores each removed or added block as a row
 * through the mapper.
 */
package weaver.monitor.rule.listening.file;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cache.CoreConfigWarningCommonCache;
import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;
import weaver.monitor.rule.common.mapper.ServerCoreConfigLogMapper;
import weaver.monitor.rule.listening.ListeningTask;
import weaver.monitor.util.SpringContextUtil;

public class ServerCoreConfigListener implements ListeningTask {

    protected static final Logger logger = Logger.getLogger(ServerCoreConfigListener.class);

    /**
     * Fetched from the Spring context once in the constructor, so the context must be up before
     * this listener is built; it is used only to insert change rows.
     */
    private ServerCoreConfigLogMapper serverCoreConfigLogMapper;

    public ServerCoreConfigListener() {
        this.serverCoreConfigLogMapper = SpringContextUtil.getBean(ServerCoreConfigLogMapper.class);
    }

    /**
     * Does not return while the watch service works, because execute loops forever. The file list
     * is fixed at this point, so paths added to the caches later are not watched by this run.
     */
    @Override
    public void run() {
        List<File> configFiles = new ArrayList<>();
        // A server is kept if its name is a key in either watch cache and its machine is one this
        // node is master monitor for. A path in both caches is added twice; the second pass over
        // it finds the stored text already updated and logs nothing.
        ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
                .stream()
                .filter(serverInfo -> CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName()) || CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName()))
                .filter(serverInfo -> MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId()))
                .forEach(serverInfo -> {
                    try {
                        if (CoreConfigWarningCommonCache.watchAddOption.containsKey(serverInfo.getServerName())) {
                            // Map keys are paths relative to the server directory; for example,
                            // conf/a.properties under /opt/s1 becomes /opt/s1/conf/a.properties.
                            configFiles.addAll(CoreConfigWarningCommonCache.watchAddOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new File(serverInfo.getServerDir(), path)).collect(Collectors.toList()));
                        }
                        if (CoreConfigWarningCommonCache.watchDeleteOption.containsKey(serverInfo.getServerName())) {
                            configFiles.addAll(CoreConfigWarningCommonCache.watchDeleteOption.get(serverInfo.getServerName()).keySet().stream().map(path -> new File(serverInfo.getServerDir(), path)).collect(Collectors.toList()));
                        }
                    } catch (Throwable e) {
                        // A failure for one server is printed, and the remaining servers are still
                        // collected.
                        e.printStackTrace();
                    }
                });

        execute(configFiles);
    }
    private void execute(List<File> files) {
        // The watch service is closed only if execute leaves through the IOException path, since
        // the loop below has no exit.
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

            Map<String, String> fileContents = new HashMap<>();
            for (File file : files) {
                try {
                    // Watching works per directory, so the parent is registered for modify events.
                    // Registering the same directory for a second file gives the same key, and
                    // events for unlisted files in it are filtered out below.
                    Paths.get(file.getAbsolutePath()).getParent().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                    logger.info("监听服务配置文件： " + file);

                    // Read the initial content of the file
                    String contents = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // This is the baseline for the first diff. If the read fails, the file has no
                    // baseline, so its first change is logged as having no previous content and no
                    // rows are stored for it.
                    fileContents.put(file.getAbsolutePath(), contents);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            while (true) {
                WatchKey key = null;
                try {
                    key = watchService.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                        Path fileName = pathEvent.context();

                        // The event context holds only the file name, so it is resolved against
                        // the key's directory before being compared with the absolute paths of the
                        // listed files.
                        String fullPath = ((Path) key.watchable()).resolve(fileName).toString();

                        for (File file : files) {
                            try {
                                if (kind == StandardWatchEventKinds.ENTRY_MODIFY && file.getAbsolutePath().equals(fullPath)) {
                                    String currentContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                                    String previousContent = fileContents.get(fullPath);

                                    // Repeated events that leave the text unchanged are skipped
                                    // here, so each distinct content is diffed once.
                                    if (previousContent == null || !previousContent.equals(currentContent)) {
                                        logger.info("监听服务配置文件：{} 发生变动", file);
                                        compareAndPrintDiff(fullPath, previousContent, currentContent);
                                        // The new text is stored only after the diff, so the next
                                        // event compares against this version.
                                        fileContents.put(fullPath, currentContent);
                                    }
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // A signalled key is not queued again until reset, so without this call its
                // directory would stop reporting. The call also runs after an exception in the
                // loop body.
                key.reset();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Turns one text change into stored rows; a null previous text is only logged.
     */
    private void compareAndPrintDiff(String fullPath, String previousContent, String currentContent) {
        try {
            if (previousContent == null) {
                logger.info("监听服务配置文件：{} Previous content is empty", fullPath);
            } else {
                // The optional CR lets Windows and Unix line ends split alike. split drops
                // trailing empty strings, so going from "a\n" to "a\n\n" yields no delta.
                List<String> previousLines = new ArrayList<>(Arrays.asList(previousContent.split("\\r?\\n")));
                List<String> currentLines = new ArrayList<>(Arrays.asList(currentContent.split("\\r?\\n")));
                Patch<String> patch = DiffUtils.diff(previousLines, currentLines);
                // For example, old lines a,b,c and new lines a,x,c give one CHANGE delta at source
                // and target position 1. It is stored as a DELETE row for b and an INSERT row for
                // x, both with lineNums 1, which is the zero-based index.
                for (AbstractDelta<String> delta : patch.getDeltas()) {
                    // DELETE and INSERT deltas are stored; a CHANGE delta, where lines were
                    // replaced, is stored as a DELETE of the old lines and an INSERT of the new.
                    if (delta.getType() == DeltaType.DELETE || delta.getType() == DeltaType.CHANGE) {
                        List<String> lines = delta.getSource().getLines();
                        // Several lines are joined with the two characters backslash and n, so
                        // changeContents holds a single line of text.
                        String lineString = String.join("\\n", lines);
                        logger.info("监听服务配置文件：{} 改动:{}", fullPath, lineString);
                        // Only the start index of the block is stored, not how many lines it
                        // covers.
                        String lineNums = String.valueOf(delta.getSource().getPosition());
                        // changeType is DELETE here even for the old half of a CHANGE, and
                        // machineId is the same fixed string for every row.
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder()
                                .id(UUID.randomUUID().toString())
                                .fileName(new File(fullPath).getName())
                                .filePath(fullPath)
                                .machineId("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")
                                .changeTime(new Date())
                                .lineNums(lineNums)
                                .changeType(DeltaType.DELETE.name())
                                .changeContents(lineString)
                                .build();
                        // A failed insert is printed, and the remaining deltas are still stored.
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (delta.getType() == DeltaType.INSERT || delta.getType() == DeltaType.CHANGE) {
                        List<String> lines = delta.getTarget().getLines();
                        String lineString = String.join("\\n", lines);
                        logger.info("监听服务配置文件：{} 改动:{}", fullPath, lineString);
                        // This is the position in the new text, so it can differ from the DELETE
                        // row's number when earlier blocks changed the line count.
                        String lineNums = String.valueOf(delta.getTarget().getPosition());
                        ServerCoreConfigFileLog serverCoreConfigFileLog = ServerCoreConfigFileLog.builder()
                                .id(UUID.randomUUID().toString())
                                .fileName(new File(fullPath).getName())
                                .filePath(fullPath)
                                .machineId("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")
                                .changeTime(new Date())
                                .lineNums(lineNums)
                                .changeType(DeltaType.INSERT.name())
                                .changeContents(lineString)
                                .build();
                        try {
                            serverCoreConfigLogMapper.insert(serverCoreConfigFileLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } catch (Throwable e) {
            // A failure aborts the rest of this diff but not the watch loop, and execute still
            // stores the new text as the baseline.
            e.printStackTrace();
        }
    }
}
