package weaver.monitor.robot.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the request fields the monitor sends to the robot. The key is the MD5 digest of the
 * robot's salt (weaver.monitor.robot.salt), the cipher AES/ECB/PKCS5Padding and the text Base64.
 */
public class AESCoder {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * null and "" come back unchanged.
     */
    public static String decrypt(String data, String salt) throws Exception {
        if (data == null || data.isEmpty()) {
            return data;
        }
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, toKey(salt));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec toKey(String salt) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
