package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.EsData;

/**
 * The Elasticsearch health samples of es_data; all CRUD comes from the MyBatis-Plus BaseMapper.
 */
public interface EsDataMapper extends BaseMapper<EsData> {
}
