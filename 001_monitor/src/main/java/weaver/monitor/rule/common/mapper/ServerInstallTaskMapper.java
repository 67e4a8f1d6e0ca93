/*
 * MyBatis-Plus mapper for ServerInstallTask that adds one hand-written query to the inherited
 * BaseMapper operations.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.install.ServerInstallTask;

public interface ServerInstallTaskMapper extends BaseMapper<ServerInstallTask> {

    /**
     * Only task_id values of rows that are not deleted and have status 4; there is no ORDER BY, so
     * the order is not fixed.
     */
    @Select("select task_id from server_install_task where deleted = 0 and status = 4")
    List<String> selectTaskIds();

}
