package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnWayInfo;

/**
 * All CRUD comes from the MyBatis-Plus BaseMapper. There are no custom queries here.
 */
public interface WarnWayMapper extends BaseMapper<WarnWayInfo> {
}
