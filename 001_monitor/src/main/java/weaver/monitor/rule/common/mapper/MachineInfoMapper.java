package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.MachineInfo;

public interface MachineInfoMapper extends BaseMapper<MachineInfo> {

    /**
     * The machine as ServerInfo carries it.
     */
    @Select("select id, ip, machine_name, machine_type, monitor_dir, enable, isDeleted as deleted from machine_info where id = #{id}")
    weaver.monitor.bean.MachineInfo selectMachineById(String id);
}
