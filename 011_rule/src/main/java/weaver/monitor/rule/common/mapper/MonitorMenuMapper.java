package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorMenu;

/**
 * All CRUD comes from the MyBatis-Plus BaseMapper.
 */
public interface MonitorMenuMapper extends BaseMapper<MonitorMenu> {
}
