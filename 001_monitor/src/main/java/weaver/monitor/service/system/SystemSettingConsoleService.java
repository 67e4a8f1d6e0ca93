/*
 * Backs a settings console that issues short-lived six-digit keys and checks a code derived from
 * each key before any write. It returns the registered settings grouped for display, plus the
 * free-form entries read from the setting file, and writes changes through SystemSetting. Callers
 * must call generateKey first, obtain the matching code, then pass both to save or
 * addCustomConfig. A successful check removes the key, so it works only once. Registered keys are
 * validated by item type; unregistered keys count as custom and need only a non-blank value.
 */
package weaver.monitor.service.system;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.system.setting.SystemSettingGroup;
import weaver.monitor.common.system.setting.SystemSettingItem;
import weaver.monitor.common.system.setting.SystemSettingItemType;
import weaver.monitor.common.system.setting.SystemSettingOption;
import weaver.monitor.common.system.setting.SystemSettingRegistry;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SimplePasswordEncryptor;

public class SystemSettingConsoleService {

    /**
     * Created eagerly; the private constructor forces callers through getInstance, so every caller
     * shares one key map.
     */
    private static final SystemSettingConsoleService INSTANCE = new SystemSettingConsoleService();

    public static SystemSettingConsoleService getInstance() {
        return INSTANCE;
    }

    private SystemSettingConsoleService() {
    }

    /**
     * Maps each outstanding key to the millis it was issued. An entry leaves when it is consumed,
     * when verifyCode finds it expired, or when the next generateKey sweeps it.
     */
    private final ConcurrentHashMap<String, Long> verifyKeyStore = new ConcurrentHashMap<>();

    /**
     * 5 * 60 * 1000 = 300000 ms, so a key lives five minutes.
     */
    private static final long VERIFY_KEY_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Sweeps expired keys first, so abandoned keys do not pile up. It then draws a number in
     * 0..999999 and zero-pads it; 4217 becomes "004217". It redraws until the key is not already
     * outstanding and returns {"key": key}.
     */
    public Map<String, String> generateKey() {
        long now = System.currentTimeMillis();
        // The comparison is a strict >, so a key issued exactly 300000 ms ago is still live.
        verifyKeyStore.entrySet().removeIf(e -> now - e.getValue() > VERIFY_KEY_TIMEOUT_MS);
        String key;
        do {
            int random = (int) (Math.random() * 1_000_000);
            key = String.format("%06d", random);
        } while (verifyKeyStore.containsKey(key));
        verifyKeyStore.put(key, now);
        Map<String, String> result = new HashMap<>();
        result.put("key", key);
        return result;
    }

    /**
     * Succeeds only for a live key whose code equals encryptToSixDigit(key). A mismatch leaves the
     * key in place, so it can be retried until it expires; a match removes it.
     */
    private boolean verifyCode(String verifyKey, String verifyCode) {
        if (verifyKey == null || verifyCode == null) {
            return false;
        }
        Long timestamp = verifyKeyStore.get(verifyKey);
        if (timestamp == null) {
            return false;
        }
        // Expired keys are also dropped here, so a late attempt fails even before the next sweep.
        if (System.currentTimeMillis() - timestamp > VERIFY_KEY_TIMEOUT_MS) {
            verifyKeyStore.remove(verifyKey);
            return false;
        }
        String expected = SimplePasswordEncryptor.encryptToSixDigit(verifyKey);
        if (expected.equals(verifyCode)) {
            verifyKeyStore.remove(verifyKey);
            return true;
        }
        return false;
    }

    /**
     * Builds {"groups": [...], "custom": [...]}. There is one bucket per group except CUSTOM, in
     * enum order, which the LinkedHashMap keeps; buckets that stay empty are left out.
     */
    public Map<String, Object> getConfig() {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (SystemSettingGroup group : SystemSettingGroup.values()) {
            if (group == SystemSettingGroup.CUSTOM) {
                continue;
            }
            groups.put(group.name(), new ArrayList<>());
        }
        for (SystemSettingItem item : SystemSettingRegistry.getInstance().getAll()) {
            // Assumes every registered item belongs to a group other than CUSTOM; a CUSTOM item
            // has no bucket here.
            groups.get(item.getGroup().name()).add(toConfigVo(item));
        }
        List<Map<String, Object>> groupList = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : groups.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            Map<String, Object> groupVo = new LinkedHashMap<>();
            groupVo.put("name", entry.getKey());
            // The map key is the group's name string, so the enum constant is looked up again to
            // get its label.
            groupVo.put("label", SystemSettingGroup.valueOf(entry.getKey()).getLabel());
            groupVo.put("items", entry.getValue());
            groupList.add(groupVo);
        }
        result.put("groups", groupList);
        result.put("custom", getCustomConfigs());
        return result;
    }

    /**
     * The code check comes before anything else, so even an empty change set uses up the key. Each
     * entry is handled on its own: a bad entry goes into errors under its key and is skipped,
     * while the others are still written. So success can be false while savedKeys is not empty,
     * for example when one key fails validation and another passes.
     */
    public Map<String, Object> save(Map<String, String> changedValues, String verifyKey, String verifyCode) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!verifyCode(verifyKey, verifyCode)) {
            result.put("success", false);
            result.put("message", "验证码错误或已过期，请重新获取");
            return result;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        List<String> restartRequiredKeys = new ArrayList<>();
        List<String> savedKeys = new ArrayList<>();
        if (changedValues == null || changedValues.isEmpty()) {
            result.put("success", true);
            result.put("savedKeys", savedKeys);
            result.put("restartRequiredKeys", restartRequiredKeys);
            result.put("errors", errors);
            return result;
        }
        for (Map.Entry<String, String> entry : changedValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A blank or null key is reported here; a null key lands in errors as a null map key,
            // which LinkedHashMap allows.
            if (key == null || key.trim().isEmpty()) {
                errors.put(key, "配置 key 不能为空");
                continue;
            }
            SystemSettingItem item = SystemSettingRegistry.getInstance().getByKey(key);
            if (item != null) {
                String error = validate(item, value);
                if (error != null) {
                    errors.put(key, error);
                    continue;
                }
                // Restart-required keys are still written below; this list only reports them back
                // to the caller.
                if (item.isRestartRequired()) {
                    restartRequiredKeys.add(key);
                }
            } else {
                // Unregistered keys are custom entries and get no type check, only a non-blank
                // value.
                if (value == null || value.trim().isEmpty()) {
                    errors.put(key, "自定义配置值不能为空");
                    continue;
                }
            }
            SystemSetting.setProperty(key, value);
            savedKeys.add(key);
        }
        result.put("success", errors.isEmpty());
        result.put("savedKeys", savedKeys);
        result.put("restartRequiredKeys", restartRequiredKeys);
        result.put("errors", errors);
        return result;
    }

    /**
     * Uses the same one-time code check as save. Registered keys are refused, so fixed settings
     * change only through save and its validation. A null value is stored as "", whereas save
     * rejects a blank custom value.
     */
    public Map<String, Object> addCustomConfig(String key, String value, String verifyKey, String verifyCode) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!verifyCode(verifyKey, verifyCode)) {
            result.put("success", false);
            result.put("message", "验证码错误或已过期，请重新获取");
            return result;
        }
        if (key == null || key.trim().isEmpty()) {
            result.put("success", false);
            result.put("message", "配置 key 不能为空");
            return result;
        }
        if (value == null) {
            value = "";
        }
        if (SystemSettingRegistry.getInstance().containsKey(key)) {
            result.put("success", false);
            result.put("message", "该 key 为固定配置项，请通过对应控件修改");
            return result;
        }
        SystemSetting.setProperty(key, value);
        result.put("success", true);
        result.put("message", "保存成功");
        return result;
    }

    /**
     * Reads the setting file directly and lists its keys alphabetically, skipping registered ones,
     * each as {key, value}. Properties keys are Objects, hence String.valueOf. A null Properties
     * gives an empty list.
     */
    private List<Map<String, Object>> getCustomConfigs() {
        List<Map<String, Object>> list = new ArrayList<>();
        Properties properties = PropUtil.getProperties(new File(SystemSetting.SETTING_FILE));
        if (properties == null) {
            return list;
        }
        List<String> keys = new ArrayList<>();
        for (Object keyObj : properties.keySet()) {
            keys.add(String.valueOf(keyObj));
        }
        Collections.sort(keys);
        for (String key : keys) {
            if (SystemSettingRegistry.getInstance().containsKey(key)) {
                continue;
            }
            Map<String, Object> vo = new LinkedHashMap<>();
            vo.put("key", key);
            vo.put("value", properties.getProperty(key));
            list.add(vo);
        }
        return list;
    }

    /**
     * The value is the stored property, or the item's default when none is set. Options are added
     * only for SELECT items.
     */
    private Map<String, Object> toConfigVo(SystemSettingItem item) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("key", item.getKey());
        vo.put("label", item.getLabel());
        vo.put("type", item.getType().name());
        vo.put("value", SystemSetting.getProperty(item.getKey(), item.getDefaultValue()));
        vo.put("defaultValue", item.getDefaultValue());
        vo.put("immediate", item.isImmediate());
        vo.put("restartRequired", item.isRestartRequired());
        vo.put("description", item.getDescription());
        if (item.getType() == SystemSettingItemType.SELECT) {
            List<Map<String, Object>> options = new ArrayList<>();
            for (SystemSettingOption option : item.getOptions()) {
                Map<String, Object> optionVo = new LinkedHashMap<>();
                optionVo.put("label", option.getLabel());
                optionVo.put("value", option.getValue());
                options.add(optionVo);
            }
            vo.put("options", options);
        }
        return vo;
    }

    /**
     * Returns null when the value is acceptable, otherwise a message. Any item type not listed
     * below accepts any non-null value.
     */
    private String validate(SystemSettingItem item, String value) {
        if (value == null) {
            return "值不能为空";
        }
        switch (item.getType()) {
            case NUMBER:
                try {
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return "必须是数字";
                }
                // datasourceNum must also be a whole number of at least 1. "2.0" passes
                // parseDouble but fails parseInt, and "0" parses but is below 1.
                if ("datasourceNum".equals(item.getKey())) {
                    try {
                        int n = Integer.parseInt(value);
                        if (n < 1) {
                            return "数据源数量必须大于等于 1";
                        }
                    } catch (NumberFormatException e) {
                        return "必须是整数";
                    }
                }
                return null;
            case SWITCH:
                // Only the exact strings "0" and "1" are accepted; " 1" or "true" fail.
                if (!"0".equals(value) && !"1".equals(value)) {
                    return "开关值必须是 0 或 1";
                }
                return null;
            case SELECT:
                // The value must equal one option's value exactly; case and whitespace count.
                for (SystemSettingOption option : item.getOptions()) {
                    if (option.getValue().equals(value)) {
                        return null;
                    }
                }
                return "不在允许的选项范围内";
            default:
                return null;
        }
    }
}
