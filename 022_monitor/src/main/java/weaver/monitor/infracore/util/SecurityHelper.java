package weaver.monitor.infracore.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import weaver.monitor.upgrade.entity.UpSettingEnum;

/**
 * The upgrade centre's codes: a text encrypted under a key (AES with the key's MD5, as hex), as
 * the reconnect code, the licence info and the package checks compare them, and the codes of the
 * encrypted upgrade switches. The vendor's keys are not in the code: callers name placeholders.
 */
public class SecurityHelper {

    public static String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    /**
     * The code an encrypted switch must hold to be on with value: the value tied to the
     * customer and to the switch's context (date, IP, customer id or task id), under the vendor's
     * switch key.
     */
    public static String encryptUpKey(UpSettingEnum setting, String value, String customerId, String context) {
        return encrypt("<UP_SETTING_KEY>" + setting.getKey(), value + "|" + customerId + "|" + context);
    }

    /**
     * The MD5 (hex) of a file's content.
     */
    public static String geneMd5(File file) throws IOException {
        return MD5Coder.fileMD5(file);
    }

    /**
     * The digests of texts, as the package checks tie a customer id to a package.
     */
    public static class MD5Coder extends weaver.monitor.rule.common.upgrade.util.MD5Coder {
    }
}
