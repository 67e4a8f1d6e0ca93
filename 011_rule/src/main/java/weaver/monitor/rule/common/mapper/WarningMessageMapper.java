package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.warn.WarningMessage;

public interface WarningMessageMapper extends BaseMapper<WarningMessage> {
}
