/*
 * Drains warning items from WarningSharedResource, picks which delivery channels may get each one,
 * builds a WarningMessage and hands it to per-channel thread pools that pass it to SentMessage.
 * Repeat sends are throttled through a shared static cache. Its key is a per-warning key plus the
 * channel id, and its value is the last send time; filterSendWays reads it, while run and sendMsg
 * write it. For each item the steps run in this order: key, channel filter, silence check, pushOp,
 * disk first-suppression, upgrade filter, message build, dispatch.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mybatis.SafeSnowflakeIdGenerator;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.common.warn.silent.WarnSilentConfig;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 告警消息推送
 */
public   class WarningDataPushConsumer extends WarningConsumer implements Runnable {
    /**
     * Private so only the holder creates the instance.
     */
    private WarningDataPushConsumer() {
    }

    /**
     * Holder idiom: the JVM initialises HOLDER the first time getInstance touches this class,
     * giving one lazily created instance without locking.
     */
    private static class WarningDataPushConsumerHolder {
        private static final WarningDataPushConsumer HOLDER = new WarningDataPushConsumer();
    }
    public static WarningDataPushConsumer getInstance() {
        return WarningDataPushConsumerHolder.HOLDER;
    }
    /**
     * Maps cacheKey + "_" + channel id to the last send time in ms. Entries expire 12 hours after
     * the last write, and after that the next warning for the key counts as new and passes
     * filterSendWays whatever the frequency.
     */
    private static final Cache<String, Long> messageCache = CacheBuilder. newBuilder()
            .expireAfterWrite(12,TimeUnit.HOURS)
            .build();

    /**
     * Resolved once when the class is initialised, so the Spring context must be ready before this
     * class is first loaded.
     */
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);
    @Override
    public void run() {
        // The outer loop never ends: it sleeps 500 ms, drains the queue until getMsg returns null,
        // then sleeps again.
        while (true) {
            try {Thread.sleep(500);}catch (Exception ignored){}
        WarnInfoDTO warnInfoDTO = WarningSharedResource.getMsg();
        while (warnInfoDTO!=null) {
            try {
                Long now = System.currentTimeMillis();
                WarnOption warnOption = warnInfoDTO.getWarnOption();
                //告警key
                String cacheKey = getCacheKey(warnInfoDTO, warnOption);
                //过滤发送渠道
                List<WarnWayInfo> sendWays = filterSendWays(warnInfoDTO, warnOption, cacheKey, now);
                //检查告警项是否处于静默时间段
                if (WarnSilentConfig.isSilent(warnOption.getWarnName())) {
                    logger.info("\u544a\u8b66\u9879[{}]\u5f53\u524d\u5904\u4e8e\u9759\u9ed8\u65f6\u95f4\u6bb5\uff0c\u8df3\u8fc7\u53d1\u9001", warnOption.getWarnName());
                    // continue still runs the finally block, so the next item is fetched instead
                    // of retrying this one.
                    continue;
                }
                if (sendWays.size() > 0) {
                    // pushOp runs before the disk and upgrade filters, so an item recorded here
                    // may still be skipped below.
                    WarningSharedResource.pushOp(warnInfoDTO);
                }
                
                //磁盘告警首次抑制检查
                if (DiskWarnFirstSuppressManager.isDiskWarn(warnOption.getId())) {
                    // Suppression is keyed by ip and option id, so each host has its own
                    // first-warning state.
                    String suppressKey = warnInfoDTO.getIp() + "_" + warnOption.getId();
                    if (DiskWarnFirstSuppressManager.shouldSuppress(suppressKey)) {
                        // 首次磁盘告警被抑制，跳过发送
                        continue;
                    }
                }
                
                //是否过滤升级消息
                String isFilter = SystemSetting.getProperty("warning.filter.upgrade", "0");
                // Items whose content holds the marker text are dropped only when the setting is
                // exactly "1"; any other value, including the default "0", lets them through.
                if (isFilter.equals("1") && warnInfoDTO.getWarnContent().contains("\u5347\u7ea7\u4e2d")) {
                    logger.info("\u5347\u7ea7\u4e2d\u6d88\u606f\u4e0d\u53d1\u9001\uff1a{}", warnInfoDTO);
                    continue;
                }
                //serverId 在 warnInfoDTO.getServerInfo()空时，空指针
                String  serverId= warnInfoDTO.getServerInfo() ==null ? null :warnInfoDTO.getServerInfo().getId();
                SafeSnowflakeIdGenerator generator=new SafeSnowflakeIdGenerator();
                //构建告警消息体
                WarningMessage warningMessage = WarningMessage.builder()
                        .id(String.valueOf( generator.nextId(null)))
                        .ip(warnInfoDTO.getIp())
                        .title(warnInfoDTO.getWarnContent())
                        .msgType(warnInfoDTO.getWarnOption() .getId())
                        .time(new Date(now))
                        .level(warnInfoDTO.getWarnLevel().getLevelMark())
                        .stackTrace(warnInfoDTO.getExceptionStackTrace())
                        .serverId(serverId)
                        .build();

                //替换IP为名称
                MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
                // The default text is the option's simple name, a comma, then the warning content.
                String message = WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "," + warningMessage.getTitle();
                // Only under the new container deployment with a non-blank server id is the
                // ip:port in the text replaced by the first matching server's machine name; with
                // no match the text stays as it is.
                if (ContainerUtil.isNewContainerDeploy()&&warningMessage.getServerId()!=null&& StringUtils.isNotBlank(warningMessage.getServerId())) {
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warningMessage.getServerId());
                    if (!serverInfos.isEmpty()){
                        message = IPUtil.replaceIpPort(message, serverInfos.get(0).getMachineInfo().getMachineName());
                    }
                }
                // For result types above 1 the text reverts to the bare content, dropping both the
                // name prefix and any machine-name replacement.
                if (monitorDataSource.getResultType() > 1) {
                    message = warningMessage.getTitle();
                }
                warningMessage.setTitle(message);
                //消息推送
                for (WarnWayInfo warnWay : sendWays) {

                    //每个告警渠道使用独立的线程池
                    ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ww-" + warnWay.getName(), 2);
                    // One pool of 2 threads per channel name. The send time is cached before the
                    // task is queued, so a repeat drained before it runs is held by filterSendWays.
                    messageCache.put(cacheKey + "_" + warnWay.getId(), now);
                    // The same warningMessage object is submitted for every channel; a failure in
                    // one send is logged here and does not stop the other channels.
                    executorService.execute(() -> {
                        try {
                            sendMsg(warningMessage, now, warnOption, cacheKey, warnWay);
                        } catch (Exception e1) {
                            logger.error("\u63a8\u9001\u6d88\u606f\u5931\u8d2501", e1);
                        }
                    });
                }

            } catch (Exception e) {
                logger.error("\u63a8\u9001\u6d88\u606f\u5931\u8d2502", e);
            } finally {
                warnInfoDTO = WarningSharedResource.getMsg();
            }
        }
        }
    }

    /**
     * Stamps the send time again at actual send, builds the channel-specific filter key and hands
     * delivery to SentMessage.
     */
    private void sendMsg(WarningMessage warningMessage, Long now, WarnOption warnOption, String cacheKey, WarnWayInfo warnWay) {
        //缓存告警信息时间
        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
        //生成过滤key
        String filterKey = getFilterKey(warnWay.getId(), warningMessage, warnOption, warningMessage.getMsgType());
        logger.info("\u6d88\u606f\uff1a" + warningMessage.getTitle());
        //发消息
        SentMessage.getInstance().message(warningMessage, filterKey, warnWay);
    }

    private static String getCacheKey(WarnInfoDTO warnInfoDTO, WarnOption warnOption) {
        String cacheKey = warnOption.getId();
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
        Integer resultType = monitorDataSource.getResultType();
        if (warnOption.getCategory() != 1 && warnOption.getCategory() != 4 && warnOption.getCategory() != 3) {
            cacheKey += warnInfoDTO.getIp();
        } else {
            // 分类1、3、4按每台服务器区分告警
            cacheKey += warnInfoDTO.getServerInfo() == null ? warnInfoDTO.getIp() : warnInfoDTO.getServerInfo().getIpPortServer();

        }
        if (resultType.equals(3) && warnInfoDTO.getWarnOption() != null && !"a09a3bbd-d375-baa0-39ff-10251e6291ac".equals(warnInfoDTO.getWarnOption().getId())) {
            cacheKey += warnInfoDTO.getWarnContent();
        }
        return cacheKey;
    }

    private List<WarnWayInfo> filterSendWays(WarnInfoDTO warnInfoDTO, WarnOption warnOption,
                                                    String cacheKey, Long now) {
        List<WarnWayInfo> sendWays = new ArrayList<>();
        // Channel ids come from the comma-separated warnWayId; ids with no matching row are simply
        // absent from the result.
        List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, ways));
        for (WarnWayInfo warnWay : warnWays) {
            String cacheWayKey = cacheKey + "_" + warnWay.getId();
            Long lastTime = messageCache.getIfPresent(cacheWayKey);
            if (lastTime != null) {
                //存在先关key的消息
                Long interval = now - lastTime + 10000;
                Long highFrequency = warnOption.getHighFrequency();
                Long middleFrequency = warnOption.getMiddleFrequency();
                Long lowFrequency = warnOption.getLowFrequency();
                // A null frequency for the item's level lets every repeat through; a cached item
                // whose level is not HIGH, MID or LOW is never added.
                if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH && (highFrequency==null || interval > highFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID && (middleFrequency==null ||interval > middleFrequency * 1000)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.LOW && (lowFrequency==null ||interval > lowFrequency * 1000)) {
                    sendWays.add(warnWay);
                }
            } else {
                //消息不存在的新消息
                sendWays.add(warnWay);
            }
        }
        return sendWays;
    }
    private static String getFilterKey(String warnWayId, WarningMessage warningMessage, WarnOption warnOption, String type) {
        String filterKey = type;
        if(warnOption.getCategory()!=null&&(warnOption.getCategory()==1||warnOption.getCategory()==3||warnOption.getCategory()==4)&&warningMessage.getServerId()!=null){
            filterKey += warningMessage.getServerId();
        }
        if (warnOption.getCategory() != null && warnOption.getCategory() == 2) {
            filterKey += warningMessage.getIp();
        }
        filterKey += "_" + warnWayId;
        return filterKey;
    }

}
