/*
 * Collects slow and frequent SQL statistics for monitored databases and stores them twice: in a
 * text archive through MysqlResultFileWriter and as rows through the runtime and frequency
 * mappers. Given a serverId, the connection settings for that one server come from UpDBUtils.
 * Without one, every active dbSetting row is processed in turn. A null result from MysqlService
 * means that target is skipped, and all rows written in one call share the same createTime.
 */
package weaver.monitor.rule.common.ui.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.db.AppDbUtils;
import weaver.monitor.rule.common.entity.MysqlFrequencyData;
import weaver.monitor.rule.common.entity.MysqlRunTimeData;
import weaver.monitor.rule.common.mapper.MysqlFrequencyDataMapper;
import weaver.monitor.rule.common.mapper.MysqlRunTimeDataMapper;
import weaver.monitor.rule.common.ui.dto.MysqlFrequencyDTO;
import weaver.monitor.rule.common.ui.dto.MysqlResultDTO;
import weaver.monitor.rule.common.ui.dto.MysqlRuntimeDTO;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.MysqlDataIptVO;

/**
 * mysql SQL日志收集使用到的工具类
 */
public class SqlUtils {
    /**
     * These collaborators are looked up once, when the class is initialised, and reused by every
     * call.
     */
    private static MysqlService mysqlService = MysqlService.getInstance();
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static MysqlRunTimeDataMapper mysqlRunTimeDataMapper = SpringContextUtil.getBean(MysqlRunTimeDataMapper.class);
    private static MysqlFrequencyDataMapper mysqlFrequencyDataMapper = SpringContextUtil.getBean(MysqlFrequencyDataMapper.class);

    /**
     * 获取日志数据并处理
     */
    public static void processMysqlSqlLog(String serverId) {
        System.out.println("开始收集数据库指标数据");
        Date nowTime = new Date();
        Map<String, String> db = null;
        // One catch covers this whole branch, so any config, parse, query or insert failure is
        // printed and the method returns.
        if (serverId != null) {
            try {
                db = UpDBUtils.getNacosDbConfigOrEmpty(serverId);
                // Any dbtype other than sqlserver (compared case-insensitively), including a
                // missing one, is treated as mysql.
                String dbType = "sqlserver".equalsIgnoreCase(db.get("dbtype")) ? "sqlserver" : "mysql";
                String dbIp = AppDbUtils.getDbIp(db.get("url"), dbType);
                if (StringUtils.isBlank(dbIp)) {
                    System.out.println("serverId " + serverId + " dbUrl 解析为空，跳过本次数据库指标采集");
                    return;
                }
                // The configured username is what the archive records as the database name.
                String dbName = db.get("username");
                // Taken just before the query, so the archive holds both the query start and the
                // run-wide nowTime.
                long sqlExecuteTime = System.currentTimeMillis();
                // The config map is passed along with the IP; the dbSetting path passes only the
                // IP.
                MysqlResultDTO mysqlResultDTO = mysqlService.queryMysqlSqlResult(MysqlDataIptVO.builder().ip(dbIp).dbConfig(db).build());
                if (mysqlResultDTO != null) {
                    // 统一写入txt文件存档（单文件，带 IP、数据库、采集时间）
                    MysqlResultFileWriter.writeResultToFile(dbIp, dbName, mysqlResultDTO, nowTime, sqlExecuteTime);
                    // 处理耗时最长的query
                    List<MysqlRuntimeDTO> runtimeTop = mysqlResultDTO.getRuntimeTop();
                    for (MysqlRuntimeDTO mysqlRuntimeDTO : runtimeTop) {
                        MysqlRunTimeData runTimeData = new MysqlRunTimeData();
                        // copyProperties copies properties that match by name and type and skips
                        // the rest; createTime is then set to the shared nowTime.
                        BeanUtils.copyProperties(mysqlRuntimeDTO, runTimeData);
                        runTimeData.setCreateTime(nowTime);
                        mysqlRunTimeDataMapper.insert(runTimeData);
                    }
                    // 处理使用最频繁的query
                    List<MysqlFrequencyDTO> frequencyTop = mysqlResultDTO.getFrequencyTop();
                    for (MysqlFrequencyDTO mysqlFrequencyDTO : frequencyTop) {
                        MysqlFrequencyData mysqlFrequencyData = new MysqlFrequencyData();
                        BeanUtils.copyProperties(mysqlFrequencyDTO, mysqlFrequencyData);
                        mysqlFrequencyData.setCreateTime(nowTime);
                        mysqlFrequencyDataMapper.insert(mysqlFrequencyData);
                    }
                } else {
                    System.out.println("IP " + dbIp + " 一小时内已执行过，跳过本次操作");
                }
            } catch (Exception e) {
                System.err.println("获取数据库配置失败: " + e.getMessage());
            }
            // Returning here keeps a single-server call from also sweeping the dbSetting table.
            return;
        }
        //先拿出来IP
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id,db_type, url,db_name,sourceIP,name ,major,paw from dbSetting where isNow!=0");
        for (Map<String, Object> map : maps) {
            String sourceIP = map.get("sourceIP").toString();
            String dbName = map.get("db_name").toString();
            String dbType = map.get("db_type") + "";
            // mysql must match exactly in lowercase while sqlserver matches in any case; every
            // other type is skipped.
            if (!"mysql".equals(dbType) && !"sqlserver".equalsIgnoreCase(dbType)) {
                continue;
            }
            long sqlExecuteTime = System.currentTimeMillis();
            // 先尝试获取SQL数据，验证能否执行
            MysqlResultDTO mysqlResultDTO = mysqlService.queryMysqlSqlResult(MysqlDataIptVO.builder().ip(sourceIP).build());
            if (mysqlResultDTO == null) {
                System.out.println("IP " + sourceIP + " 一小时内已执行过，跳过本次操作");
                continue;
            }
            // 统一写入txt文件存档（单文件，带 IP、数据库、采集时间）
            MysqlResultFileWriter.writeResultToFile(sourceIP, dbName, mysqlResultDTO, nowTime, sqlExecuteTime);

            List<MysqlRuntimeDTO> runtimeTop = mysqlResultDTO.getRuntimeTop();

            // 处理耗时最长的query
            for (MysqlRuntimeDTO mysqlRuntimeDTO : runtimeTop) {
                MysqlRunTimeData runTimeData = new MysqlRunTimeData();
                BeanUtils.copyProperties(mysqlRuntimeDTO, runTimeData);
                runTimeData.setCreateTime(nowTime);
                mysqlRunTimeDataMapper.insert(runTimeData);
            }

            // 处理使用最频繁的query
            List<MysqlFrequencyDTO> frequencyTop = mysqlResultDTO.getFrequencyTop();
            for (MysqlFrequencyDTO mysqlFrequencyDTO : frequencyTop) {
                MysqlFrequencyData mysqlFrequencyData = new MysqlFrequencyData();
                BeanUtils.copyProperties(mysqlFrequencyDTO, mysqlFrequencyData);
                mysqlFrequencyData.setCreateTime(nowTime);
                mysqlFrequencyDataMapper.insert(mysqlFrequencyData);
            }
        }
    }
}
