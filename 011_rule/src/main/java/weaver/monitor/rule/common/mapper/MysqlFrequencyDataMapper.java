package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MysqlFrequencyData;

public interface MysqlFrequencyDataMapper extends BaseMapper<MysqlFrequencyData> {
}
