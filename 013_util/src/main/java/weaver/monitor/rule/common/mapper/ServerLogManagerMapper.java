package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.log.ServerLogManager;

/**
 * The log clear rules of server_log_manager; all CRUD comes from the MyBatis-Plus BaseMapper.
 */
public interface ServerLogManagerMapper extends BaseMapper<ServerLogManager> {
}
