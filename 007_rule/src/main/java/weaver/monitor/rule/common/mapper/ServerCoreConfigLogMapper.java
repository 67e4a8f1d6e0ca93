package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.listening.ServerCoreConfigFileLog;

public interface ServerCoreConfigLogMapper extends BaseMapper<ServerCoreConfigFileLog> {
}
