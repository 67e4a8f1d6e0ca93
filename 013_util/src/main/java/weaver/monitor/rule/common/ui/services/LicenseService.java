package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorKeyValueManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

/**
 * The E10 system's licence as the platform holds it: the JSON stored under the key e10.license of
 * the monitor's key-value table (customerId, customerName, expireDate yyyy-MM-dd, zxbs the
 * special-edition mark). No licence, or one without a readable expiry date, is not valid.
 */
public class LicenseService {
    private static final Logger logger = Logger.getLogger(LicenseService.class);

    public static final String LICENSE_KEY = "e10.license";
    /** a licence this many days before its expiry is warned of */
    private static final int WARN_DAYS = 30;
    private static final String ENV_DATA_ID = "weaver-env.properties";
    private static final String ZXBS_PROP = "weaver.license.zxbs";
    private static final String CONFIG_CENTER = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

    /**
     * The warning for an absent, unreadable, expired or soon expiring licence; null for a valid
     * one.
     */
    public ServerDetInfo licenseWarringMessage() {
        JSONObject license = readLicense();
        if (license == null) {
            return warning("未获取到License信息，请确认License已提交");
        }
        Date expire = parseDate(license.getString("expireDate"));
        if (expire == null) {
            return warning("License到期时间无法识别：" + license.getString("expireDate"));
        }
        long left = DateUtil.endOfDay(expire).getTime() - System.currentTimeMillis();
        if (left < 0) {
            return warning("License已于" + DateUtil.formatDate(expire) + "过期，请更新License");
        }
        long days = left / (24L * 3600 * 1000);
        if (days < WARN_DAYS) {
            return warning("License将于" + DateUtil.formatDate(expire) + "过期，剩余" + days + "天，请及时更新License");
        }
        return null;
    }

    /**
     * The licence for the version export: status 1 with licenseInfo, else status 0 with message.
     */
    public JSONObject exportLicenseMsgForWec() {
        JSONObject result = new JSONObject();
        JSONObject license = readLicense();
        if (license == null) {
            result.put("status", 0);
            result.put("message", "未获取到License信息");
            return result;
        }
        result.put("status", 1);
        result.put("licenseInfo", license);
        return result;
    }

    /**
     * Pushes the licence's special-edition mark (zxbs) into the E10 services' weaver-env.properties:
     * into the config center, or with local configs into each E10 service's config-center
     * directory. False when the licence has no mark or a push fails.
     */
    public static boolean handlerZxbs() {
        JSONObject license = readLicense();
        String zxbs = license == null ? null : license.getString("zxbs");
        if (StringUtils.isBlank(zxbs)) {
            logger.info("License中没有专项标识");
            return false;
        }
        if (!NacosService.useLocalConfig()) {
            String file = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, ENV_DATA_ID);
            if (!new File(file).isFile()) {
                logger.error("配置中心没有" + ENV_DATA_ID);
                return false;
            }
            PropUtil.putSafeProperties(file, ZXBS_PROP, zxbs);
            return NacosUtil.push(ENV_DATA_ID, file);
        }
        boolean result = true;
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos()) {
            if (!RemoteFileUtil.updatePropFile(server.getInstallPath() + CONFIG_CENTER + ENV_DATA_ID, ZXBS_PROP, zxbs, server.getMachineInfo().getIp())) {
                logger.error("专项标识推送失败: " + server.getServerName() + " " + server.getMachineInfo().getIp());
                result = false;
            }
        }
        return result;
    }

    private static JSONObject readLicense() {
        String value = MonitorKeyValueManager.getInstance().getValue(LICENSE_KEY);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return JSON.parseObject(value);
        } catch (Exception e) {
            logger.error("License信息解析失败", e);
            return null;
        }
    }

    private static Date parseDate(String value) {
        try {
            return StringUtils.isBlank(value) ? null : DateUtil.parse(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static ServerDetInfo warning(String msg) {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        return ServerDetInfo.builder().ip(local == null ? "" : local.getIp()).serverName("E10").msg(msg).build();
    }
}
