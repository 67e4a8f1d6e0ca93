package weaver.monitor.upgrade.adapter.repository.impl;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The servers' upgrades in the monitor's table up_process (with up_task for the packages).
 */
public class UpProcessRepositoryImpl implements UpProcessRepository {
    private final UpProcessMapper mapper = new UpProcessMapper();

    @Override
    public void updateProcessStatus(String serverId, String taskId, UpProcess.ProcessStatusEnum status) {
        mapper.updateProcessStatus(serverId, taskId, status.name());
    }

    @Override
    public boolean judgePackageUpgraded(String pgCode) {
        Integer count = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject("select count(*) from up_process p join up_task t on p.task_id = t.task_id"
                + " where p.process_status = ? and concat(',', t.pg_codes, ',') like ?", Integer.class, UpProcess.ProcessStatusEnum.FINISH.name(), "%," + pgCode + ",%");
        return count != null && count > 0;
    }
}
