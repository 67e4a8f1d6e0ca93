package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarnAfterOperation;

/**
 * The follow-up operations of warn options; all CRUD comes from the MyBatis-Plus BaseMapper.
 */
public interface WarnAfterOperationMapper extends BaseMapper<WarnAfterOperation> {
}
