package weaver.monitor.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.MonitorTestHome;
import weaver.monitor.util.SimplePasswordEncryptor;

class SystemSettingConsoleServiceTest {

    private static SystemSettingConsoleService service;

    @BeforeAll
    static void setUp() {
        // systemSetting.properties lives under webapp.root/config, webapp.root of the shared test home
        MonitorTestHome.root();
        service = SystemSettingConsoleService.getInstance();
    }

    /**
     * A fresh verify key and the code the console user would type for it.
     */
    private static String[] keyAndCode() {
        String key = service.generateKey().get("key");
        return new String[]{key, SimplePasswordEncryptor.encryptToSixDigit(key)};
    }

    @Test
    @SuppressWarnings("unchecked")
    void refusesValuesTheirItemTypeDoesNotAllow() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("httpclient.maxTotal", "ten");     // NUMBER
        values.put("datasourceNum", "0");             // at least 1
        values.put("autoUpgrade", "2");               // SWITCH: 0 or 1
        values.put("agentUpgrade", "ftp");            // SELECT: ansible or http
        values.put("my.custom.key", " ");             // a custom key needs a value
        String[] kc = keyAndCode();

        Map<String, Object> result = service.save(values, kc[0], kc[1]);

        assertEquals(false, result.get("success"));
        Map<String, String> errors = (Map<String, String>) result.get("errors");
        assertEquals(values.keySet(), errors.keySet());
        assertEquals("必须是数字", errors.get("httpclient.maxTotal"));
        assertEquals("数据源数量必须大于等于 1", errors.get("datasourceNum"));
        assertEquals("开关值必须是 0 或 1", errors.get("autoUpgrade"));
        assertEquals("不在允许的选项范围内", errors.get("agentUpgrade"));
        assertTrue(((List<String>) result.get("savedKeys")).isEmpty());
    }

    @Test
    void refusesWrongOrReusedVerifyCodeAndFixedKeysAsCustom() {
        String[] kc = keyAndCode();
        String wrong = kc[1].equals("000000") ? "000001" : "000000";
        Map<String, Object> result = service.save(Collections.singletonMap("autoUpgrade", "1"), kc[0], wrong);
        assertEquals(false, result.get("success"));
        assertEquals("验证码错误或已过期，请重新获取", result.get("message"));

        // a key is good for one save only
        assertEquals(true, service.save(Collections.emptyMap(), kc[0], kc[1]).get("success"));
        assertEquals(false, service.save(Collections.emptyMap(), kc[0], kc[1]).get("success"));

        kc = keyAndCode();
        Map<String, Object> custom = service.addCustomConfig("datasourceNum", "5", kc[0], kc[1]);
        assertFalse((Boolean) custom.get("success"));
        assertEquals("该 key 为固定配置项，请通过对应控件修改", custom.get("message"));
    }
}
