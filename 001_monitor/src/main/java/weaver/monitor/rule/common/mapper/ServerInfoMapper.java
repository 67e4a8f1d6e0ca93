package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

import weaver.monitor.rule.common.entity.ServerInfo;

public interface ServerInfoMapper extends BaseMapper<ServerInfo> {

    /**
     * Every service of that name, each with its machine.
     */
    @Select("select id, server_name, server_type, machine_id, install_path, enable, server_port, server_dir, server_url from server_info where server_name = #{serverName}")
    @Results({
            @Result(column = "id", property = "id", id = true),
            @Result(column = "server_name", property = "serverName"),
            @Result(column = "server_type", property = "servertype"),
            @Result(column = "machine_id", property = "machineId"),
            @Result(column = "install_path", property = "installPath"),
            @Result(column = "enable", property = "enable"),
            @Result(column = "server_port", property = "serverport"),
            @Result(column = "server_dir", property = "serverDir"),
            @Result(column = "server_url", property = "serverUrl"),
            @Result(column = "machine_id", property = "machineInfo",
                    one = @One(select = "weaver.monitor.rule.common.mapper.MachineInfoMapper.selectMachineById"))
    })
    List<ServerInfo> getServerInfoByName(String serverName);
}
