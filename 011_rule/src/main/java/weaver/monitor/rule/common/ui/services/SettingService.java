package weaver.monitor.rule.common.ui.services;

import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;

/**
 * The settings page: the monitor's settings (monitor_system_settings) read and written by name.
 */
public class SettingService {

    private static final SettingService INSTANCE = new SettingService();

    public static SettingService getInstance() {
        return INSTANCE;
    }

    public Map<String, String> querySetting() {
        Map<String, String> settings = new LinkedHashMap<>();
        for (MonitorSystemSettings setting : MonitorSettingManager.getInstance().getAllSettings()) {
            settings.put(setting.getSetName(), setting.getSetValue());
        }
        return settings;
    }

    /**
     * Each field of the body names a setting; an unknown name is refused.
     */
    public void updateSetting(Map<String, Object> requestBody) {
        for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
            MonitorSettingManager.MonitorSettingsName name = null;
            for (MonitorSettingManager.MonitorSettingsName each : MonitorSettingManager.MonitorSettingsName.values()) {
                if (each.getSettingName().equals(entry.getKey())) {
                    name = each;
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("未知的设置: " + entry.getKey());
            }
            MonitorSettingManager.getInstance().setSetting(name, String.valueOf(entry.getValue()));
        }
    }
}
