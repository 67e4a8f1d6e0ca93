package weaver.monitor.rule.common.container.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;

import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.DockerUtils;

/**
 * The image compile tasks of the container page: each task builds the images of the services
 * chosen, one after another in the background; one task runs at a time.
 */
public class ImageCompileTaskService {

    private static final ImageCompileTaskService INSTANCE = new ImageCompileTaskService();

    public static ImageCompileTaskService getInstance() {
        return INSTANCE;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, CompileTask> tasks = new ConcurrentHashMap<>();
    private volatile CompileTask latest;

    @Data
    public static class CompileTask {
        private String taskId;
        /** running, success or failed */
        private volatile String status = "running";
        /** by service name: running, success or failed */
        private volatile Map<String, String> services = new LinkedHashMap<>();
        private volatile StringBuilder log = new StringBuilder();
    }

    public synchronized CompileTask submitTask(List<ServerInfo> serverInfos) {
        if (latest != null && "running".equals(latest.getStatus())) {
            throw new BaseException("500", "当前有任务，请勿重复点击，请等待");
        }
        CompileTask task = new CompileTask();
        task.setTaskId(UUID.randomUUID().toString());
        List<ServerInfo> servers = new ArrayList<>(serverInfos);
        servers.forEach(s -> task.getServices().put(s.getServerName(), "waiting"));
        tasks.put(task.getTaskId(), task);
        latest = task;
        executor.submit(() -> {
            boolean all = true;
            StringBuilder buf = new StringBuilder();
            for (ServerInfo serverInfo : servers) {
                mark(task, serverInfo.getServerName(), "running");
                boolean built = DockerUtils.build(serverInfo, buf);
                task.setLog(new StringBuilder(buf));
                mark(task, serverInfo.getServerName(), built ? "success" : "failed");
                all &= built;
            }
            task.setStatus(all ? "success" : "failed");
        });
        return task;
    }

    private static void mark(CompileTask task, String name, String state) {
        Map<String, String> next = new LinkedHashMap<>(task.getServices());
        next.put(name, state);
        task.setServices(next);
    }

    public CompileTask getTask(String taskId) {
        CompileTask task = tasks.get(taskId);
        if (task == null) {
            throw new BaseException("500", "任务不存在: " + taskId);
        }
        return task;
    }

    public CompileTask getLatestTask() {
        return latest;
    }
}
