/*
 * Runs on a cron schedule and pushes high-level warnings over websocket to every registered page.
 * Each run collects recent high-level warning messages that are not whitelisted and turns them
 * into view objects, then gathers server-detection results from cached LibreOffice and timezone
 * scans, a license check and a monitoring-port check. The two scans run on their own single-thread
 * executors, and process only reads their static caches. Static refresh-start, result and push
 * timestamps shared across runs limit both rescans and re-pushes to one per 30-minute window. The
 * static helpers record which user owns each page and each user's pause times, and process reads
 * these to skip or filter a page's push.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mainWarning.MainWarnigMonitorPortHelper;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.service.WarnOptionSolutionService;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.POJOUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

public class MainWarningSocketRule extends CronScheduleRuleTemplate {
    /**
     * When the count of successful upgrades is above this value, so 6 or more, the first-upgrade
     * LibreOffice and timezone checks are skipped.
     */
    private static final int INITIAL_UPGRADE_WARNING_CHECK_MAX_COUNT = 5;
    private static final String UPGRADE_SUCCESS_STATUS = "upgradesuccess";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. It is the minimum gap between scan submissions and also the
     * window in which an unchanged result is not appended again.
     */
    private static final long LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS = 30 * 60 * 1000L;
    /**
     * A single thread runs at most one LibreOffice scan at a time, off the scheduling thread.
     */
    private static final ExecutorService LIBREOFFICE_WARNING_EXECUTOR = ExecutorFactory.getSingleThreadExecutor("main-warning-libreoffice");
    /**
     * Set by compareAndSet before a scan is submitted and cleared when the task ends or submission
     * fails, so at most one scan is pending or running.
     */
    private static final AtomicBoolean LIBREOFFICE_WARNING_REFRESHING = new AtomicBoolean(false);
    /**
     * Time of the last scan submission; 0 means no scan has been submitted yet. It is volatile
     * because the scheduler thread and the executor thread both read and write these values.
     */
    private static volatile long lastWarningLibreofficeRefreshStart = 0L;
    /**
     * Written by the executor thread each time the cache is replaced, on failure as well as
     * success, so an append can tell that a newer result exists.
     */
    private static volatile long lastWarningLibreofficeResultTime = 0L;
    /**
     * Time the cache was last appended to a run's results. It is reset to 0 when the check is off
     * so that, once re-enabled, the next non-empty result is appended at once.
     */
    private static volatile long lastWarningLibreofficePushTime = 0L;
    /**
     * The whole list is replaced and never mutated here, and readers copy the reference to a local
     * before use.
     */
    private static volatile List<ServerDetInfo> cachedLibreofficeDetInfos = Collections.emptyList();

    /**
     * Used as warn_name for timezone entries, in place of the raw detection message.
     */
    private static final String TIMEZONE_WARNING_NAME = "时区检测告警";
    private static final String TIMEZONE_WARNING_CONTACTS = "国际化开发组王小明";
    private static final long TIMEZONE_WARNING_REFRESH_INTERVAL_MS = 30 * 60 * 1000L;
    /**
     * Substrings that mark a timezone result as a failure of the check itself rather than a real
     * finding. Matching entries are dropped before pushing. The match is case-sensitive, which is
     * why both "Exception" and "exception" are listed.
     */
    private static final List<String> INTERNAL_TIMEZONE_WARNING_KEYWORDS = Arrays.asList(
            "检测结果为空",
            "时区检测执行失败",
            "时区检测任务提交失败",
            "时区检测失败",
            "任务提交失败",
            "命令退出码",
            "读取失败",
            "配置读取失败",
            "引用配置读取失败",
            "数据库连接建立失败",
            "数据库驱动加载失败",
            "无法识别数据库类型",
            "缺少数据库连接配置",
            "无法建立数据库连接进行时区检测",
            "无法检测数据库时区",
            "无法检测数据库全局/会话时区",
            "检测异常",
            "内部错误",
            "Exception",
            "exception",
            "SQLException",
            "NullPointerException"
    );
    /**
     * Same executor, guard flag, timestamps and cache layout as the LibreOffice scan, kept
     * separately for the timezone scan.
     */
    private static final ExecutorService TIMEZONE_WARNING_EXECUTOR = ExecutorFactory.getSingleThreadExecutor("main-warning-timezone");
    private static final AtomicBoolean TIMEZONE_WARNING_REFRESHING = new AtomicBoolean(false);
    private static volatile long lastWarningTimezoneRefreshStart = 0L;
    private static volatile long lastWarningTimezoneResultTime = 0L;
    private static volatile long lastWarningTimezonePushTime = 0L;
    private static volatile List<ServerDetInfo> cachedTimezoneDetInfos = Collections.emptyList();

    /**
     * Both beans are looked up once through the static Spring context when the class initializes.
     */
    private static WarningMessageMapper warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * One run: collect the warning list and detection results, then send a filtered copy to each
     * online registered page.
     */
    @Override
    public void process(){
        // The outer catch means any failure in the collection phase ends this run without pushing
        // anything.
        try{
            //最近一分钟内未加入白名单的高级别告警消息
            List<WarningMessage> warningMessages = warningMessageMapper.selectList(new LambdaQueryWrapper<WarningMessage>().eq(WarningMessage::getLevel, WarnLevel.HIGH.getLevelMark())
                    .and(queryWrapper -> {
                        LambdaQueryWrapper<WarningMessage> wrapper = queryWrapper
                                .isNull(WarningMessage::getInWhiteList)
                                .or()
                                .eq(WarningMessage::getInWhiteList, 0);
                    })
                    .gt(WarningMessage::getTime, DateUtils.addMinutes(new Date(), -1))
            );
            // For one message type, a title containing "，错误" is cut at its first occurrence and
            // ended with "。", so "X，错误Y" becomes "X。". This happens before the whitelist check, so
            // the whitelist sees the shortened title.
            warningMessages.forEach(warningMessage -> {
                if(warningMessage.getMsgType().equals("a09a3bbd-d375-baa0-39ff-10251e6291ac")&&warningMessage.getTitle().contains("，错误")){
                    warningMessage.setTitle(warningMessage.getTitle().split("，错误")[0]+"。");
                }
            });
            // Drops messages whitelisted by ip, title and type, fills in contacts and solution,
            // then converts each one to a view object.
            List<MainWarningVO> mainWarningVOS= warningMessages.stream().filter(warningMessage -> !SentMessage.checkWhiteList(warningMessage.getIp(),warningMessage.getTitle(),warningMessage.getMsgType()))
                    .map(warningMessage -> WarnOptionSolutionService.getInstance().setContactsAndSolution(warningMessage)).map(MainWarningVO::msgToMainWarning).collect(Collectors.toList());
            // Detection results from all sources. They are turned into view objects separately for
            // each page further down.
            List<ServerDetInfo> serverDetInfos = new ArrayList<>();
            // An identity set marks exactly the objects taken from the timezone cache, so they are
            // labeled as timezone warnings whatever their message text. Membership does not rely
            // on ServerDetInfo's equals or hashCode.
            Set<ServerDetInfo> timezoneWarningInfos = Collections.newSetFromMap(new IdentityHashMap<>());
            // A single timestamp for the whole run, so every throttle and pause check compares
            // against the same instant.
            Long now =System.currentTimeMillis();
            boolean skipInitialUpgradeWarningCheck = isUpgradeCountOverLimit();//首次升级告警除外：升级次数超过5次后跳过libreoffice、时区等首次检测

            // A check counts as enabled unless its property is exactly "0"; the default is "1".
            if (!skipInitialUpgradeWarningCheck
                    && !SystemSetting.getRealProperty("main.warning.libreoffice.check", "1").equals("0")) {
                refreshLibreofficeWarningCacheIfNecessary(now);
                appendCachedLibreofficeWarnings(serverDetInfos, now);
            } else {
                // When the check is off or skipped, the cached results and push time are cleared.
                // The refresh start is kept, so after re-enabling nothing new arrives until the
                // next scan finishes.
                cachedLibreofficeDetInfos = Collections.emptyList();
                lastWarningLibreofficePushTime = 0L;
            }

            // 检测升级有完全成功的记录，才进行时区检测
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            // The timezone check runs only when a fully successful upgrade task exists. When there
            // is none, the timezone cache and timestamps are left as they are.
            if (StrUtil.isNotEmpty(successTaskId)) {
                if (!skipInitialUpgradeWarningCheck
                        && !SystemSetting.getRealProperty("main.warning.serverTimezone.check", "1").equals("0")) {
                    refreshTimezoneWarningCacheIfNecessary(now);
                    appendCachedTimezoneWarnings(serverDetInfos, timezoneWarningInfos, now);
                } else {
                    cachedTimezoneDetInfos = Collections.emptyList();
                    lastWarningTimezonePushTime = 0L;
                }
            }

            // Its own try block keeps a license-check failure from stopping the port check and the
            // push.
            try {
                //检测证书是否有效
                ServerDetInfo dataInfoWarr = new LicenseService().licenseWarringMessage();
                if (null != dataInfoWarr) {
                    serverDetInfos.add(dataInfoWarr);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            //检测运维平台40003端口
            if(!SystemSetting.getRealProperty("main.warning.monitorPort.check", "1").equals("0")){
                try {
                    MainWarningVO monitorPortCheck = MainWarnigMonitorPortHelper.check();
                    if (monitorPortCheck != null) {
                        mainWarningVOS.add(monitorPortCheck);
                    }
                } catch (Exception e) {
                    logger.error("运维平台40003端口检测异常error", e);
                }
            }

            //有告警时推送到各在线页面
            if(mainWarningVOS.size()>0||serverDetInfos.size()>0) {
                for(String targetPage:MainWarningHelper.targetUser.keySet()){
                    // A fresh copy per page keeps one user's filtering and the appended detection
                    // entries from leaking into another page's list.
                    List<MainWarningVO> mainWarningVOSTmp = new ArrayList<>(mainWarningVOS);
                    String user = MainWarningHelper.targetUser.get(targetPage);
                    // 消息推送过滤
                    // 暂停所有消息推送
                            if(MainWarningHelper.userDelayAll.containsKey(user)){
                                Long startTime = MainWarningHelper.userDelayAll.get(user);
                                if(now-startTime<3600000){
                                    continue;
                                }
                            }
                            // Per-warning pause keyed by OPTION_ID: a warning is kept if it has no
                            // entry or its entry is at least one hour old. Detection entries are
                            // added after this filter, so it never removes them.
                            if(MainWarningHelper.userDelayOne.containsKey(user)){
                                Map<String,Long> warnTimeMap = MainWarningHelper.userDelayOne.get(user);
                                mainWarningVOSTmp = mainWarningVOSTmp.stream().filter(mainWarningVO -> !warnTimeMap.containsKey(mainWarningVO.getOPTION_ID())||(warnTimeMap.containsKey(mainWarningVO.getOPTION_ID())&&now-warnTimeMap.get(mainWarningVO.getOPTION_ID())>=3600000)).collect(Collectors.toList());
                            }

                    try {
                        // Pages that are no longer online are unregistered, so later runs stop
                        // sending to them.
                        if (WebSocketServer.checkOnline(targetPage)) {
                            try {
                                // New view objects are built for each page, with INFO_TIME set at
                                // build time. If this step throws, the warning list built so far
                                // is still sent below.
                                if (serverDetInfos.size() > 0) {
                                    for (ServerDetInfo serverDetInfo : serverDetInfos) {
                                        MainWarningVO.MainWarningVOBuilder warningVOBuilder = MainWarningVO.builder();
                                        String warningMsg = serverDetInfo.getMsg();
                                        // Besides identity membership, a "时区检测" prefix on the
                                        // message also marks an entry as a timezone warning.
                                        boolean timezoneWarning = timezoneWarningInfos.contains(serverDetInfo)
                                                || isTimezoneWarning(warningMsg);
                                        warningVOBuilder.IP(serverDetInfo.getIp())
                                                .warn_name(timezoneWarning ? TIMEZONE_WARNING_NAME : warningMsg);
                                        if (timezoneWarning) {
                                            warningVOBuilder.EVENT_DESC(warningMsg)
                                                    .contacts(TIMEZONE_WARNING_CONTACTS);
                                        } else if (warningMsg != null && warningMsg.contains("前端服务的版")) {
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName());
                                        } else {
                                            warningVOBuilder.EVENT_DESC(serverDetInfo.getServerName() + warningMsg);
                                        }
                                        warningVOBuilder.INFO_TIME(System.currentTimeMillis());
                                        mainWarningVOSTmp.add(warningVOBuilder.build());
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("系统强提醒检测错误", e);
                            }
                            SendWsProcessor.getInstance().sendWebsocket(targetPage, mainWarningVOSTmp.stream().map(POJOUtil::beanToMap).collect(Collectors.toList()));
                        } else {
                            MainWarningHelper.targetUser.remove(targetPage);
                        }
                    } catch (Exception e) {
                        logger.error("系统强提醒推送异常error", e);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a background LibreOffice scan when the last submission is older than the window. For
     * example, with a submission at 0, a call at 1,800,000 returns and a call at 1,800,001
     * submits. The window is measured from submission, not completion, and the flag keeps a second
     * submission out while a scan is still running even after the window has passed.
     */
    private void refreshLibreofficeWarningCacheIfNecessary(Long now) {
        if (now == null) {
            now = System.currentTimeMillis();
        }
        if (lastWarningLibreofficeRefreshStart > 0L
                && now - lastWarningLibreofficeRefreshStart <= LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS) {
            return;
        }
        if (!LIBREOFFICE_WARNING_REFRESHING.compareAndSet(false, true)) {
            return;
        }
        // Recorded before execute, so calls in the next window return early even while the scan is
        // still running.
        lastWarningLibreofficeRefreshStart = now;
        try {
            LIBREOFFICE_WARNING_EXECUTOR.execute(() -> {
                try {
                    List<ServerDetInfo> libreofficeDetInfos = ScanForSystemIssues.libreofficeDet();
                    // A null result is stored as an empty list, so appenders only need to test for
                    // emptiness.
                    cachedLibreofficeDetInfos = libreofficeDetInfos == null
                            ? Collections.emptyList()
                            : libreofficeDetInfos;
                    lastWarningLibreofficeResultTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    logger.error("libreoffice检测异常error", ex);
                    cachedLibreofficeDetInfos = Collections.emptyList();
                    lastWarningLibreofficeResultTime = System.currentTimeMillis();
                } finally {
                    // Releasing the flag in finally lets the next window submit again even after a
                    // failure.
                    LIBREOFFICE_WARNING_REFRESHING.set(false);
                }
            });
        } catch (Exception e) {
            // The task will never run, so the flag must be released here and the failure recorded
            // as a new empty result.
            LIBREOFFICE_WARNING_REFRESHING.set(false);
            logger.error("libreoffice检测任务提交失败error", e);
            cachedLibreofficeDetInfos = Collections.emptyList();
            lastWarningLibreofficeResultTime = System.currentTimeMillis();
        }
    }

    /**
     * Appends the cached LibreOffice results unless they were already appended within the window
     * and no newer result has arrived since. For example, with a push at P and a result at R ≤ P,
     * any run with now − P ≤ 1,800,000 adds nothing. A result with R > P is appended on the next
     * run, and after the window passes the same result is appended again.
     */
    private void appendCachedLibreofficeWarnings(List<ServerDetInfo> serverDetInfos, Long now) {
        List<ServerDetInfo> libreofficeDetInfos = cachedLibreofficeDetInfos;
        if (serverDetInfos == null || libreofficeDetInfos == null || libreofficeDetInfos.isEmpty()) {
            return;
        }
        long currentTime = now == null ? System.currentTimeMillis() : now;
        if (lastWarningLibreofficePushTime > 0L
                && currentTime - lastWarningLibreofficePushTime <= LIBREOFFICE_WARNING_REFRESH_INTERVAL_MS
                && lastWarningLibreofficeResultTime <= lastWarningLibreofficePushTime) {
            return;
        }
        // The cached objects themselves are appended, not copies.
        serverDetInfos.addAll(libreofficeDetInfos);
        lastWarningLibreofficePushTime = currentTime;
    }
    //首次升级告警除外：升级成功次数超过5次后不再发送告警
    private boolean isUpgradeCountOverLimit() {
        // Counts rows in up_task with deleted=0 and the success status. A null count or any query
        // exception gives false, which leaves the first-upgrade checks enabled.
        try {
            Integer upgradeCount = jdbcTemplate.queryForObject(
                    "select count(1) from up_task where deleted=0 and status=?",
                    new Object[]{UPGRADE_SUCCESS_STATUS},
                    Integer.class
            );
            return upgradeCount != null && upgradeCount > INITIAL_UPGRADE_WARNING_CHECK_MAX_COUNT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same submission rules as the LibreOffice refresh. On a failure, the cache holds a single
     * entry with empty ip and server name whose message reports the error, or "未知错误" when the
     * exception has no message.
     */
    private void refreshTimezoneWarningCacheIfNecessary(Long now) {
        if (now == null) {
            now = System.currentTimeMillis();
        }
        // 时区检测结果缓存 30 分钟，期间不重新执行检测任务。
        if (lastWarningTimezoneRefreshStart > 0L
                && now - lastWarningTimezoneRefreshStart <= TIMEZONE_WARNING_REFRESH_INTERVAL_MS) {
            return;
        }
        if (!TIMEZONE_WARNING_REFRESHING.compareAndSet(false, true)) {
            return;
        }
        lastWarningTimezoneRefreshStart = now;
        try {
            // 只把时区检测任务提交到单线程池；不阻塞消息中心 websocket 推送。
            TIMEZONE_WARNING_EXECUTOR.execute(() -> {
                try {
                    List<ServerDetInfo> timezoneDetInfos = ScanForSystemIssues.timezoneDet();
                    cachedTimezoneDetInfos = timezoneDetInfos == null
                            ? Collections.emptyList()
                            : timezoneDetInfos;
                    lastWarningTimezoneResultTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    logger.error("服务器时区检测异常error", ex);
                    // This failure text contains internal keywords, so the appender drops it. Its
                    // result time still counts as a new result.
                    cachedTimezoneDetInfos = Collections.singletonList(ServerDetInfo.builder()
                            .ip("")
                            .serverName("")
                            .msg("时区检测执行失败：" + (ex.getMessage() == null ? "未知错误" : ex.getMessage()))
                            .build());
                    lastWarningTimezoneResultTime = System.currentTimeMillis();
                } finally {
                    TIMEZONE_WARNING_REFRESHING.set(false);
                }
            });
        } catch (Exception e) {
            TIMEZONE_WARNING_REFRESHING.set(false);
            logger.error("服务器时区检测任务提交失败error", e);
            cachedTimezoneDetInfos = Collections.singletonList(ServerDetInfo.builder()
                    .ip("")
                    .serverName("")
                    .msg("时区检测任务提交失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()))
                    .build());
            lastWarningTimezoneResultTime = System.currentTimeMillis();
        }
    }

    /**
     * Like the LibreOffice appender, but internal-failure entries are skipped, and each kept entry
     * also goes into the identity set. The push time is updated even when every entry is skipped,
     * so the same result is not examined again within the window.
     */
    private void appendCachedTimezoneWarnings(List<ServerDetInfo> serverDetInfos,
                                              Set<ServerDetInfo> timezoneWarningInfos,
                                              Long now) {
        List<ServerDetInfo> timezoneDetInfos = cachedTimezoneDetInfos;
        if (serverDetInfos == null || timezoneDetInfos == null || timezoneDetInfos.isEmpty()) {
            return;
        }
        long currentTime = now == null ? System.currentTimeMillis() : now;
        // 同一份缓存结果在 30 分钟窗口内只放给当前消息中心推送一次，避免重复推送历史结果。
        if (lastWarningTimezonePushTime > 0L
                && currentTime - lastWarningTimezonePushTime <= TIMEZONE_WARNING_REFRESH_INTERVAL_MS
                && lastWarningTimezoneResultTime <= lastWarningTimezonePushTime) {
            return;
        }
        for (ServerDetInfo timezoneDetInfo : timezoneDetInfos) {
            if (isInternalTimezoneWarning(timezoneDetInfo)) {
                continue;
            }
            serverDetInfos.add(timezoneDetInfo);
            if (timezoneWarningInfos != null) {
                timezoneWarningInfos.add(timezoneDetInfo);
            }
        }
        lastWarningTimezonePushTime = currentTime;
    }

    /**
     * Returns false for null; otherwise it is a prefix test on the message.
     */
    private boolean isTimezoneWarning(String warningMsg) {
        return warningMsg != null && warningMsg.startsWith("时区检测");
    }

    /**
     * A null entry or a null or blank message counts as internal and is dropped. Otherwise any
     * keyword found as a substring marks it internal.
     */
    private boolean isInternalTimezoneWarning(ServerDetInfo serverDetInfo) {
        if (serverDetInfo == null) {
            return true;
        }
        String warningMsg = serverDetInfo.getMsg();
        if (warningMsg == null || warningMsg.trim().isEmpty()) {
            return true;
        }
        for (String keyword : INTERNAL_TIMEZONE_WARNING_KEYWORDS) {
            if (warningMsg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the page under the user name from the current thread's Spring Security context,
     * replacing any earlier owner of the same page.
     */
    public static void addTargetPage(String targetPage){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        MainWarningHelper.targetUser.put(targetPage,username);
    }

    /**
     * Records the current time under the message type of the warning with the given id. A
     * synchronized map is created per user when absent, or the existing one is reused and stored
     * back.
     */
    public static void delayPushOne(String id){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        Map<String,Long> map =  Collections.synchronizedMap(new HashMap<>());
        if(MainWarningHelper.userDelayOne.containsKey(username)){
           map = MainWarningHelper.userDelayOne.get(username);
        }
        WarningMessage warningMessage = warningMessageMapper.selectById(id);
        map.put(warningMessage.getMsgType(),System.currentTimeMillis());
        MainWarningHelper.userDelayOne.put(username,map);
    }

    /**
     * Starts or restarts the current user's one-hour pause of all pushes.
     */
    public static void delayPushAll(){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication.getName();
        MainWarningHelper.userDelayAll.put(username,System.currentTimeMillis());
    }

    /**
     * Replaces both pause maps with new empty ones, which drops every user's pauses.
     */
    public static void clearDelayPushCache(){
        MainWarningHelper.userDelayAll = new ConcurrentHashMap<>();
        MainWarningHelper.userDelayOne = new ConcurrentHashMap<>();
    }
}
