/*
 * Reads and writes string settings stored as key/value rows through a MyBatis-Plus mapper taken
 * from the Spring context. It is a lazily created singleton. getValue returns null when a key is
 * missing or the lookup fails, and its overload substitutes a default. updateKeyValue updates the
 * row for an existing key or inserts a new one.
 */
package weaver.monitor.manager;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import weaver.monitor.rule.common.entity.KeyValue;
import weaver.monitor.rule.common.mapper.KeyValueMapper;
import weaver.monitor.util.SpringContextUtil;

public class MonitorKeyValueManager {

    private MonitorKeyValueManager() {}
    private static class MonitorKeyValueManagerHolder{
        private static final MonitorKeyValueManager HOLDER = new MonitorKeyValueManager();
    }
    public static MonitorKeyValueManager getInstance() {
        return MonitorKeyValueManagerHolder.HOLDER;
    }

    private KeyValueMapper keyValueMapper;

    {
        // Runs as part of the private constructor when the holder is initialised, so the Spring
        // context must be ready before the first getInstance call.
        keyValueMapper = SpringContextUtil.getBean(KeyValueMapper.class);
    }


    public String getValue(String key) {
        KeyValue keyValue = null;
        try {
            // Any exception, such as selectOne finding several rows for one key, is swallowed, so
            // the result is null just as for a missing key.
            keyValue = keyValueMapper.selectOne(new LambdaQueryWrapper<KeyValue>().eq(KeyValue::getMKey, key));
        } catch (Exception ignored) {}
        if (keyValue == null) {
            return null;
        } else {
            return keyValue.getMValue();
        }
    }

    public String getValue(String key, String defValue) {
        // A row whose stored value is null also yields defValue.
        String value = getValue(key);
        if (value != null) {
            return value;
        } else {
            return defValue;
        }
    }

    /**
     * 更新指定key的value键值对，不存在时插入
     * @param key 键
     * @param value 值
     * @return true：更新或插入成功，false：失败
     */
    public boolean updateKeyValue(String key, String value) {
        if (keyValueMapper.exists(new LambdaQueryWrapper<KeyValue>().eq(KeyValue::getMKey, key))) {
            // The empty entity with LambdaUpdateWrapper sets only the value of rows matching the
            // key; true means at least one row changed.
            return keyValueMapper.update(
                    new KeyValue(),
                    new LambdaUpdateWrapper<KeyValue>()
                            .set(KeyValue::getMValue, value)
                            .eq(KeyValue::getMKey, key)) > 0;
        } else {
            return keyValueMapper.insert(new KeyValue(key, value)) > 0;
        }
    }


}
