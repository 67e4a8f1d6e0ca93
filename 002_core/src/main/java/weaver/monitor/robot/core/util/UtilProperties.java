package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The robot's settings, conf/robot.properties under the robot home. Loaded once; saveProp writes
 * the current values back.
 */
public class UtilProperties extends Properties {

    private static final Logger logger = LogManager.getLogger(UtilProperties.class);

    private static final File PROP_FILE = new File(RuntimeUtil.getAppConfPath(), "robot.properties");

    /** the file could not be read whole; saving would wipe the keys not read */
    private boolean unread;

    private UtilProperties() {
        if (PROP_FILE.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(PROP_FILE), StandardCharsets.UTF_8)) {
                load(reader);
            } catch (Exception e) {
                logger.error("load " + PROP_FILE + " error", e);
                unread = true;
            }
        }
    }

    public static UtilProperties getInstance() {
        return UtilPropertiesHolder.instance;
    }

    public Object get(String key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }

    public static void saveProp() {
        if (getInstance().unread) {
            return;
        }
        PROP_FILE.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(PROP_FILE), StandardCharsets.UTF_8)) {
            getInstance().store(writer, null);
        } catch (Exception e) {
            logger.error("save " + PROP_FILE + " error", e);
        }
    }

    private static class UtilPropertiesHolder {
        private static final UtilProperties instance = new UtilProperties();
    }
}
