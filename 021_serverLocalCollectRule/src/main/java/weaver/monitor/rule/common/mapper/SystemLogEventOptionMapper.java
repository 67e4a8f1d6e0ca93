package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;

/**
 * The system log events to watch, of system_log_event_option (BaseMapper's CRUD).
 */
public interface SystemLogEventOptionMapper extends BaseMapper<SystemLogEventOption> {
}
