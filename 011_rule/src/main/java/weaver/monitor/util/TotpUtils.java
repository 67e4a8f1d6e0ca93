package weaver.monitor.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;

/**
 * Time-based one-time passwords (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) for the console's
 * second factor; the secret is Base32 as authenticator apps read it from the otpauth url.
 */
public class TotpUtils {

    private static final int STEP_SECONDS = 30;

    public static String generateSecretKey() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        return new Base32().encodeToString(bytes).replace("=", "");
    }

    /**
     * Whether code is the password of the secret for this step or the one before or after it.
     */
    public static boolean verify(String secretKey, String code) {
        if (StringUtils.isBlank(secretKey) || StringUtils.isBlank(code)) {
            return false;
        }
        long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        for (long i = step - 1; i <= step + 1; i++) {
            if (code.trim().equals(generateCode(secretKey, i))) {
                return true;
            }
        }
        return false;
    }

    static String generateCode(String secretKey, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secretKey), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
