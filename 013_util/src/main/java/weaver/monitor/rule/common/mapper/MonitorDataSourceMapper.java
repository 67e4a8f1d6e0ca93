package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorDataSource;

/**
 * All CRUD comes from the MyBatis-Plus BaseMapper. There are no custom queries here.
 */
public interface MonitorDataSourceMapper extends BaseMapper<MonitorDataSource> {
}
