package weaver.monitor.rule.common.ui.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted configs of the config centre: AES with a key made from the install's config
 * secret key, the text Base64.
 */
public class NacosSDK {

    /** Encrypts content (encrypt) or decrypts it (not encrypt) for the config dataId. */
    public static String getEncryptContent(String dataId, String content, String secretKey, boolean encrypt) {
        if (content == null || secretKey == null || secretKey.isEmpty()) {
            return content;
        }
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return encrypt ? Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)))
                    : new String(cipher.doFinal(Base64.getDecoder().decode(content.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("配置加解密失败: " + dataId, e);
        }
    }
}
