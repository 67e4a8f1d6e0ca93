package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.EntityDisk;

public interface EntityDiskMapper extends BaseMapper<EntityDisk> {

    @Insert("<script>insert into disk_info(shell_path, total, used, unused, percentage, ip) values "
            + "<foreach collection='list' item='e' separator=','>(#{e.shellPath}, #{e.total}, #{e.used}, #{e.unused}, #{e.percentage}, #{e.ip})</foreach>"
            + "</script>")
    int batchInsert(@Param("list") List<EntityDisk> list);
}
