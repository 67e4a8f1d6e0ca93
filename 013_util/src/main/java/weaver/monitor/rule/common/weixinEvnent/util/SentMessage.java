package weaver.monitor.rule.common.weixinEvnent.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * Sends a warning through warn ways. The built-in log way (id "1") keeps it in warning_message;
 * every other way POSTs it to the address set under "warn.way.url.<way id>" (WeChat, SMS, IM,
 * mail and webhook gateways live outside the monitor). Warnings matching the white list are
 * kept, flagged, but not pushed.
 */
public class SentMessage {

    private static final Logger logger = Logger.getLogger(SentMessage.class);

    private static final String LOG_WAY_ID = "1";

    private static final String WAY_URL_SETTING = "warn.way.url.";

    private static final String CUSTOM_KEY = "warn.custom.key";

    private static final String INSERT_SQL = "INSERT INTO warning_message (id, ip, title, msg_type, time, level, stack_trace, server_id, server_name, in_white_list) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String WHITE_LIST_SQL = "SELECT ip, title FROM warn_white_list WHERE msg_type = ?";

    private SentMessage() {
    }

    private static class SentMessageHolder {
        private static final SentMessage HOLDER = new SentMessage();
    }

    public static SentMessage getInstance() {
        return SentMessageHolder.HOLDER;
    }

    /**
     * Sends the warning through each way and returns one result per way, in order. filterKey
     * names the warning's stream (option and target) and goes with each push so the receiver can
     * group repeats. A failing way is logged and the rest are still tried.
     */
    public List<WarnMessageResult> message(WarningMessage warningMessage, String filterKey, WarnWayInfo... warnWays) {
        if (warningMessage.getId() == null) {
            warningMessage.setId(UUID.randomUUID().toString());
        }
        if (warningMessage.getTime() == null) {
            warningMessage.setTime(new Date());
        }
        boolean inWhiteList = checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType());
        warningMessage.setInWhiteList(inWhiteList ? 1 : 0);
        List<WarnMessageResult> rs = new ArrayList<>();
        for (WarnWayInfo warnWay : warnWays) {
            HttpResponse<String> sendRs;
            try {
                if (LOG_WAY_ID.equals(warnWay.getId())) {
                    sendRs = saveMessage(warningMessage);
                } else if (inWhiteList) {
                    sendRs = result(HttpResponse.SUCCESS_CODE, "白名单告警不推送");
                } else {
                    sendRs = push(warningMessage, filterKey, warnWay);
                }
            } catch (Exception e) {
                logger.error(warnWay.getName() + "告警发送失败", e);
                sendRs = result("500", "发送失败：" + e.getMessage());
            }
            rs.add(new WarnMessageResult(warnWay, sendRs));
        }
        return rs;
    }

    /**
     * True when a white-list entry of the warning's type matches: an entry's empty ip or title
     * matches any, otherwise the ip must be equal and the title must contain the entry's title.
     */
    public static boolean checkWhiteList(String ip, String title, String msgType) {
        try {
            List<Map<String, Object>> entries = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(WHITE_LIST_SQL, msgType);
            for (Map<String, Object> entry : entries) {
                String entryIp = (String) entry.get("ip");
                String entryTitle = (String) entry.get("title");
                if ((StringUtils.isEmpty(entryIp) || entryIp.equals(ip))
                        && (StringUtils.isEmpty(entryTitle) || (title != null && title.contains(entryTitle)))) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("查询告警白名单失败", e);
        }
        return false;
    }

    /**
     * The key that names this monitor to the push gateways; with create, a missing key is made
     * and stored (once: pushes of several ways run at the same moment).
     */
    public synchronized String getCustomKey(boolean create) {
        String key = MonitorKeyValueManager.getInstance().getValue(CUSTOM_KEY);
        if (StringUtils.isEmpty(key) && create) {
            key = UUID.randomUUID().toString().replace("-", "");
            MonitorKeyValueManager.getInstance().updateKeyValue(CUSTOM_KEY, key);
        }
        return key;
    }

    private HttpResponse<String> saveMessage(WarningMessage m) {
        SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_SQL, m.getId(), m.getIp(), m.getTitle(), m.getMsgType(),
                m.getTime(), m.getLevel(), m.getStackTrace(), m.getServerId(), m.getServerName(), m.getInWhiteList());
        return result(HttpResponse.SUCCESS_CODE, "已记录");
    }

    private HttpResponse<String> push(WarningMessage m, String filterKey, WarnWayInfo warnWay) {
        String url = SystemSetting.getProperty(WAY_URL_SETTING + warnWay.getId());
        if (StringUtils.isBlank(url)) {
            return result("404", warnWay.getName() + "未配置推送地址");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("customKey", getCustomKey(true));
        params.put("way", warnWay.getName());
        params.put("key", filterKey);
        params.put("ip", m.getIp());
        params.put("title", m.getTitle());
        params.put("msgType", m.getMsgType());
        params.put("level", m.getLevel());
        params.put("time", m.getTime().getTime());
        params.put("serverId", m.getServerId());
        String resp = HttpClient.doPost(url, params);
        logger.info(warnWay.getName() + "告警推送结果：" + resp);
        return resp == null ? result("500", warnWay.getName() + "推送失败") : result(HttpResponse.SUCCESS_CODE, resp);
    }

    private static HttpResponse<String> result(String code, String msg) {
        HttpResponse<String> rs = HttpResponse.createInstance(null, code);
        rs.setMsg(msg);
        return rs;
    }
}
