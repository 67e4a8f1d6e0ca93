/*
 * Records Druid pool figures pushed by a server in a data packet instead of being polled. The sign
 * carries the server id and name separated by "###", and the JSON body goes through the same
 * datasourceNum selection as e10DbConnectionPoolRule. Rows are stored through the inherited
 * BaseDbService and appended to files by the rule's writePoolInfo.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.e10DbConnectionPool.e10DbConnectionPoolRule;

/**
 * @program: monitor-agent
 * @description: e10服务DB连接池处理
 */
public class E10DBConnPoolPacketHandler extends BaseE10ServiceDBPoolHandler implements BasePacketHandler {


    @Override
    public Object run(DataPacket message) {
        try{
            // Same defaulting and persisting as the scheduled rule, so both paths select alike.
            String datasourceNum = SystemSetting.getProperty("datasourceNum");
            if( StringUtils.isEmpty(datasourceNum) || "null".equals(datasourceNum)){
                datasourceNum = "1";
                SystemSetting.setProperty("datasourceNum", "1");
            }
            DruidPoolInfo poolInfo = null;
            String sign = message.getSign();
            // Part 0 is the server id used for database rows and part 1 is the server name used
            // for the file; a sign without "###" fails on index 1 and lands in the catch below.
            String[] signSplit = sign.split("###");
            Object body = message.getBody();
            // The body must be a String holding JSON with a "data" array; anything else throws
            // into the catch.
            JSONObject jsonObject = JSON.parseObject((String) body);
            List<Map<String,Object>> list = JSON.parseObject(((JSONArray)jsonObject.get("data")).toJSONString(), List.class);
            // With datasourceNum 2 and 4 entries, the "weaverDruidDataSource" entry and position 0
            // are recorded; with only 1 entry, that single entry is recorded.
            if(list.size() >= Integer.parseInt(datasourceNum)){
                for (Map<String, Object> map : list) {
                    if("weaverDruidDataSource".equals(map.get("Name"))){
                        poolInfo = DruidPoolInfo.mapToDruidPoolInfo(map);
                        baseDbService.insertDruidPoolInfo(poolInfo, signSplit[0]);
                        e10DbConnectionPoolRule.writePoolInfo(poolInfo, message.getIp(), signSplit[1]);
                    }
                }
                if(Integer.parseInt(datasourceNum)>1){
                    for (int i = 0; i < Integer.parseInt(datasourceNum)-1; i++) {
                        poolInfo = DruidPoolInfo.mapToDruidPoolInfo(list.get(i));
                        baseDbService.insertDruidPoolInfo(poolInfo, signSplit[0]);
                        e10DbConnectionPoolRule.writePoolInfo(poolInfo, message.getIp(), signSplit[1]);
                    }
                }
            }else {
                for (int i = 0; i < list.size(); i++) {
                    poolInfo = DruidPoolInfo.mapToDruidPoolInfo(list.get(i));
                    baseDbService.insertDruidPoolInfo(poolInfo, signSplit[0]);
                    e10DbConnectionPoolRule.writePoolInfo(poolInfo, message.getIp(), signSplit[1]);
                }
            }
        }catch (Throwable throwable){
            // Errors go to standard error, and the packet still yields null.
            throwable.printStackTrace();
        }
        return null;
    }
}
