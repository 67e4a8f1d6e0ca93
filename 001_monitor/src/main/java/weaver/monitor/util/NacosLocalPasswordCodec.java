package weaver.monitor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The Nacos password as the monitor keeps it in its local parameter file: not in clear text but
 * encoded and marked, ENC(base64). Reading takes a marked value back to the password and leaves a
 * value written before (clear text) or an empty one as it is.
 */
public class NacosLocalPasswordCodec {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";

    public static String encodeForWrite(String password) {
        return PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + SUFFIX;
    }

    public static String decodeForRead(String stored) {
        if (stored == null || !stored.startsWith(PREFIX) || !stored.endsWith(SUFFIX)) {
            return stored;
        }
        return new String(Base64.getDecoder().decode(stored.substring(PREFIX.length(), stored.length() - SUFFIX.length())), StandardCharsets.UTF_8);
    }
}
