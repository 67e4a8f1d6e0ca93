package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;

/**
 * The tasks kept in up_task, as tasks of the upgrade (no longer in progress ones included).
 */
public class UpTaskRepositoryImpl {
    private final UpTaskMapper upTaskMapper = new UpTaskMapper();

    /** the rows of the task id */
    public List<UpTask> getListInEm(String taskId) {
        return upTaskMapper.getListInEm(taskId).stream()
                .map(d -> UpTask.Builder().taskId(d.getTaskId()).ip(d.getIp()).status(Status.keyOf(d.getStatus())).build())
                .collect(Collectors.toList());
    }
}
