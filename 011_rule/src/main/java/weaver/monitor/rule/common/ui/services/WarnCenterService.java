/*
 * Manages alert options, their data sources and alert delivery ways through MyBatis-Plus mappers,
 * and forwards externally pushed alerts to every configured way. The class is a lazily created
 * singleton, so the mappers are fetched from the Spring context once, when the holder first builds
 * the instance. Query methods enrich each stored option by loading its data source and the ways
 * listed in its comma-separated way-id column. An external push can also ask for thread dumps of
 * matching microservice servers, reached by reflection through a class from the latest loaded
 * "rule-ui" rule and cached in static fields.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.ui.dto.WarnOptionDto;
import weaver.monitor.rule.common.ui.vo.wc.OtherMsgPacket;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class WarnCenterService {
    private static Logger logger = Logger.getLogger(WarnCenterService.class);

    /**
     * Resolved from the Spring context when the singleton is built; the private constructor means
     * this happens only once.
     */
    private WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    private MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    private WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    /**
     * Computed once at class load from the monitor app configuration directory; the file is reread
     * on every chooseMonitorDataSource call.
     */
    private static final String DEFAULT_WARN_CATEGORY_PROP = RuntimeUtil.getMonitorAppConf() + File.separator + "defaultWarnCategory.properties";

    private WaringSettingMapper waringSettingMapper = SpringContextUtil.getBean(WaringSettingMapper.class);


    /**
     * Passing a null entity means only the five columns named in set() change, on the row whose id
     * matches; a null value in the argument is written as a null column.
     */
    public Boolean updateWaringSetting(WaringSetting waringSetting) {
        int sqlRs = waringSettingMapper.update(null, Wrappers.<WaringSetting>lambdaUpdate()
                .set(WaringSetting::getAutoRestart, waringSetting.getAutoRestart())
                .set(WaringSetting::getMixNode,waringSetting.getMixNode())
                .set(WaringSetting::getRuntime, waringSetting.getRuntime())
                .set(WaringSetting::getOpenStatus, waringSetting.getOpenStatus())
                .set(WaringSetting::getRuntimeNum, waringSetting.getRuntimeNum())
                .eq(WaringSetting::getId,waringSetting.getId())

        );
        // Reports true only when the update touched at least one row.
        return sqlRs > 0;
    }

    /**
     * The nested holder class defers building the instance until getInstance is first called, and
     * the JVM's class initialization guarantees a single build.
     */
    private static final class WarnCenterServiceHolder {
        private static final WarnCenterService WARN_CENTER_SERVICE = new WarnCenterService();
    }

    public static WarnCenterService getInstance() {
        return WarnCenterServiceHolder.WARN_CENTER_SERVICE;
    }

    private WarnCenterService() {
    }

    /**
     * 查询所有的告警配置
     */
    public List<WarnOptionDto> queryAllWarnOptions() {
        List<WarnOptionDto> rs = new ArrayList<>();
        List<WarnOption> daoRs = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getDeleted, 0));
        for (WarnOption warnOption : daoRs) {
            // The way-id column holds ids joined by commas, e.g. "a,b" becomes the list [a, b] for
            // the IN lookup on the next lines; each option costs two extra queries.
            List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            warnOptionDto.setMonitorDataSource(monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId,ways)));
            rs.add(warnOptionDto);
        }
        return rs;
    }

    public WarnOption queryWarnOptionById(String id) {
        return warnOptionMapper.selectById(id);
    }


    public boolean addWarnOption(WarnOption warnOption) {
        // Any id already on the argument is replaced with a fresh random UUID before insert.
        warnOption.setId(UUID.randomUUID().toString());
        warnOption.setModifyTime(new Date());
        warnOption.setCreateTime(new Date());
        int sqlRs  = warnOptionMapper.insert(warnOption);
        return sqlRs > 0;
    }

    public boolean changeWarnOption(WarnOption warnOption) {
        // Every edit resets def to 0 and refreshes the modify time before the update by id.
        warnOption.setDef(0);
        warnOption.setModifyTime(new Date());

        int sqlRs  =  warnOptionMapper.updateById(warnOption);
        return  sqlRs > 0;
    }


    public boolean turnOnWarnOption(String ids) {
        int sqlRs  = 0;
        // Ids arrive comma-separated and each is updated on its own; only enable and modify time
        // are set on the template entity.
        for(String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);
            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(1);
            warnOption.setModifyTime(new Date());
            // sqlRs is replaced on every pass, so the returned flag reflects the update for the
            // last id in the list.
            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }
        return  sqlRs > 0;
    }

    public boolean turnOffWarnOption(String ids) {
        int sqlRs  = 0;
        for(String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);
            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(0);
            warnOption.setModifyTime(new Date());
            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }
        return  sqlRs > 0;
    }

    public boolean deleteWarnOption(String ids) {
        int sqlRs  = 0;
        for(String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<>();
            updateWrapper.eq("id", id);
            // Deletes through the mapper once per id; as with the toggles, the result reflects the
            // final id only.
            sqlRs = warnOptionMapper.delete(updateWrapper);
        }
        return  sqlRs > 0;
    }

    public List<MonitorDataSource> queryAllMonitorDataSources() {
        QueryWrapper<MonitorDataSource> queryWrapper = new QueryWrapper<>();
        // Only data sources whose enable column is 1 are returned.
        queryWrapper.eq("enable", 1);
        return monitorDataSourceMapper.selectList(queryWrapper);
    }

    public Object chooseMonitorDataSource(String id) {
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(id);
        // Looks up the data source's name as a key in the default category properties file; a name
        // with no entry gives null, and the id must match a row.
        return PropUtil.getProperties(new File(DEFAULT_WARN_CATEGORY_PROP)).getProperty(monitorDataSource.getDatasourceName());
    }

    public List<WarnWayInfo> queryAllWarnWay() {
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);
        warnWays = warnWays.stream().filter((WarnWayInfo warnWay) -> {
            // Only ways whose name starts with "class" and whose class name lies in the
            // secondary-development warn package are checked; such a way is dropped when its class
            // cannot be loaded, and every other way is kept.
            if(warnWay.getName().startsWith("class") && warnWay.getClassName().startsWith("weaver.monitor.secondDev.warn.")) {
                try {
                    Class.forName(warnWay.getClassName());
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        return warnWays;
    }

    public IPage<WarnOption> queryWarnOptions(Map<String, Object> requestBody) {
        Integer enable = (Integer) requestBody.get("enable");
        String category = (String) requestBody.get("category");
        String warnWay = (String) requestBody.get("warnWay");
        String keywords = (String) requestBody.get("keywords");
        // page and rows are unboxed below, so both must be present; enable is passed to eq() as
        // given.
        Integer page = (Integer) requestBody.get("page");
        Integer rows = (Integer) requestBody.get("rows");
        // An empty category yields null instead of an empty page.
        if(StringUtils.isEmpty(category)) {
            return null;
        }

        Page<WarnOption> warnOptionIPage = new Page<>(page.intValue(), rows.intValue());
        LambdaQueryWrapper<WarnOption> qw;
        // With keywords, category and warnWay are ignored: the filter is name LIKE keywords OR
        // description LIKE keywords, plus the enable and non-deleted conditions, newest first.
        if (StringUtils.isNotBlank(keywords)) {
            qw = new LambdaQueryWrapper<WarnOption>().and(warnOptionLambdaQueryWrapper -> {
                warnOptionLambdaQueryWrapper.like(WarnOption::getWarnName, keywords)
                        .or()
                        .like(WarnOption::getDescription, keywords);
            }).eq(WarnOption::getEnable, enable).eq(WarnOption::getDeleted, 0).orderByDesc(WarnOption::getCreateTime);
        } else {
            List<String> categoryList = new ArrayList<>(Arrays.asList(category.split(",")));
            // Category 1 also pulls in category 4, e.g. "1,2" becomes IN (1, 2, 4).
            if(categoryList.contains("1")) {
                categoryList.add("4");
            }
            List<String> warnWayList = new ArrayList<>(Arrays.asList(warnWay.split(",")));
            qw = new LambdaQueryWrapper<WarnOption>()
                    .in(WarnOption::getCategory, categoryList)
                    .and(warnOptionLambdaQueryWrapper -> {
                        // Each way becomes an OR'd LIKE on the way-id column inside one bracketed
                        // group, e.g. "a,b" gives (warnWayId LIKE a OR warnWayId LIKE b), so any
                        // option mentioning either way matches; warnWay must be non-null here.
                        for(String way : warnWayList) {
                            warnOptionLambdaQueryWrapper.or().like(WarnOption::getWarnWayId, way);
                        }
                    }).eq(WarnOption::getEnable, enable).eq(WarnOption::getDeleted, 0).orderByDesc(WarnOption::getCreateTime);
        }

        IPage<WarnOption> daoRs = warnOptionMapper.selectPage(warnOptionIPage, qw);
        List<WarnOption> rsList = new ArrayList<>();
        // Page records are swapped for WarnOptionDto objects carrying the data source and way
        // details, while the page's total and paging values stay as the query returned them.
        for(WarnOption warnOption : daoRs.getRecords()) {
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            warnOptionDto.setMonitorDataSource(monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, new ArrayList<String>(Arrays.asList(warnOption.getWarnWayId().split(","))))));
            rsList.add(warnOptionDto);
        }
        daoRs.setRecords(rsList);
        return daoRs;
    }

    public Map<String, String> pushOtherMsg(OtherMsgPacket otherMsgPacket) {
        Map<String, String> rs = new HashMap<>();

        // The warn title serves both as the message type and as the filter key passed to the
        // sender.
        String type = otherMsgPacket.getWarnTitle();
        String filterKey = otherMsgPacket.getWarnTitle();
        String ip = otherMsgPacket.getIp();
        String message = otherMsgPacket.getWarnInfo();
        Integer eventLevelNum = otherMsgPacket.getWarnLevel();

        // The switch defaults to "1"; only an explicit "0" refuses the push, returning a map with
        // a single "error" entry.
        if(SystemSetting.getProperty("warn.other.push.enable", "1").equals("0")) {
            rs.put("error", "运维平台接收外部推送告警关闭");
            return rs;
        }

        // The thread-dump step runs only after the enable switch allows the push.
        if (otherMsgPacket.getOutputThreadLog()) {
            outputThreadOperation(ip, otherMsgPacket.getServerName());
        }
        logger.info("pushOtherMsg:{}", new Object[]{otherMsgPacket});

        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);

        WarningMessage warningMessage = WarningMessage.builder()
                .ip(ip)
                .title(message)
                .msgType(type)
                .level(eventLevelNum)
                .build();
        // The message is offered to every stored way, with no filtering at this point.
        List<WarnMessageResult> tmp = SentMessage.getInstance().message(warningMessage, filterKey, warnWays.toArray(new WarnWayInfo[]{}));

        for (WarnMessageResult warnMessageResult : tmp) {
            // Keyed by way name, so two ways sharing a name leave only the later result in the
            // map.
            rs.put(warnMessageResult.getWarnWayInfo().getName(), warnMessageResult.getSendMsgRs().getMsg());
        }
        return rs;
    }

    /**
     * Shared by all calls once set; the class and its createJstak method are resolved from the
     * latest rule and resolved again whenever that rule's class loader changes.
     */
    private static ClassLoader ruleClassLoader = null;
    private static Class<?> scanCheckServiceClass = null;
    private static Method createJstakMethod = null;


    /**
     * 接收到告警信息后，输出异常线程日志
     *
     * @param ip string
     */
    private void outputThreadOperation(String ip, String serverName) {
        // Keeps servers at the given ip whose name equals serverName exactly.
        List<ServerInfo> serverInfos =
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip).stream().filter(serverInfo1 -> {
                    return serverInfo1.getServerName().equals(serverName);
                }).collect(Collectors.toList());

        serverInfos = serverInfos.stream().filter(serverInfo1 -> {
            // Of those, only servers whose type is E10_MICRO, compared ignoring case, can get a
            // thread dump.
            return StringUtils.equalsIgnoreCase(serverInfo1.getServertype(), "E10_MICRO");
        }).filter(serverInfo1 -> {
            // Services named here are excluded from thread dumps.
            final List<String> notJavaServers = new ArrayList<String>() {
                {
                    add("ecode-ide");
                    add("weaver-serverless");
                    add("weaver-im");
                    add("weaver-im-leveldb");
                }
            };
            return !notJavaServers.contains(serverInfo1.getServerName());
        }).collect(Collectors.toList());

        // With no server left, no class loading or reflection happens.
        if (serverInfos.size() == 0) {
            return;
        }


        String classname = "weaver.monitor.rule.common.scanRobot.ScanCheckService";

        try {
            // Loaded through the latest "rule-ui" rule's own class loader because the class is
            // resolved by name at run time.
            ClassLoader loader = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader();
            if (scanCheckServiceClass == null || loader != ruleClassLoader) {
                scanCheckServiceClass = loader.loadClass(classname);
                createJstakMethod = null;
                ruleClassLoader = loader;
            }
            if (createJstakMethod == null) {
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }

            // A new instance is built for each call, while the Class and Method objects are
            // reused.
            Object instance = scanCheckServiceClass.newInstance();

            for (ServerInfo serverInfo : serverInfos) {
                // A failure for one server is logged and the loop moves on to the rest.
                try {
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志", new Object[]{serverInfo.getIpPortServerName()});
                } catch (Exception e) {
                    logger.error("触发线程日志输出异常", e);
                }
            }
        } catch (Exception e) {
            // Failures in loading, lookup or instantiation are only printed, so the caller's push
            // still proceeds.
            e.printStackTrace();
        }


    }
}
