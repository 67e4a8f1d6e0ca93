package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ThreadPoolInfo;

/**
 * The thread pool samples of thread_pool_info (BaseMapper's CRUD).
 */
public interface ThreadPoolInfoMapper extends BaseMapper<ThreadPoolInfo> {
}
