package weaver.monitor.robot.server.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;

/**
 * Watches the system log (/var/log/messages) for the events that the monitor enabled. The
 * monitor stores its options through setMonitorProp in conf/system-event-options.properties,
 * key systemLogEventOptions, as a JSON array whose items carry a keyword. Each watch reads the
 * lines added since the last one and sends those that hold a keyword.
 */
public class SystemEventService {

    private static final Logger logger = LogManager.getLogger(SystemEventService.class.getName());

    private static final String MESSAGES_LOG = "/var/log/messages";
    private static final String OPTIONS_FILE = "system-event-options.properties";
    private static final String OPTIONS_KEY = "systemLogEventOptions";

    /**
     * Offset already read; -1 until the first watch, which starts at the end of the log so old
     * lines are not reported.
     */
    private long position = -1;

    private SystemEventService() {
    }

    private static class Holder {
        private static final SystemEventService INSTANCE = new SystemEventService();
    }

    public static SystemEventService getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void watch() {
        File log = new File(MESSAGES_LOG);
        if (!log.canRead()) {
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            long length = file.length();
            // A shorter file was rotated: read it from its start.
            if (position < 0 || position > length) {
                position = position < 0 ? length : 0;
            }
            JSONArray options = loadOptions();
            file.seek(position);
            List<Map<String, Object>> events = new ArrayList<>();
            String line;
            while ((line = file.readLine()) != null) {
                String text = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                for (int i = 0; i < options.size(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    String keyword = option.getString("keyword");
                    if (StringUtils.isNotEmpty(keyword) && text.contains(keyword)) {
                        Map<String, Object> event = new HashMap<>();
                        event.put("time", System.currentTimeMillis() / 1000);
                        event.put("option", option);
                        event.put("content", text);
                        events.add(event);
                        break;
                    }
                }
            }
            position = file.getFilePointer();
            if (!events.isEmpty()) {
                SendMsgProcessor.getInstance().sendDataToServer("server", "SystemEventHandler", events);
            }
        } catch (IOException e) {
            logger.error("watch system event error", e);
        }
    }

    private JSONArray loadOptions() {
        File file = new File(RuntimeUtil.getAppConfPath(), OPTIONS_FILE);
        if (!file.exists()) {
            return new JSONArray();
        }
        Properties properties = PropUtil.getProperties(file);
        String value = properties.getProperty(OPTIONS_KEY);
        return StringUtils.isBlank(value) ? new JSONArray() : JSON.parseArray(value);
    }
}
