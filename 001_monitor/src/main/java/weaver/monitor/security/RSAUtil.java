package weaver.monitor.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import weaver.monitor.core.MonitorConfig;

/**
 * RSA encryption for the ecology side, with its public key: rsaPublicKey of monitor.properties,
 * base64 of the X.509 encoding.
 */
public class RSAUtil {

    /**
     * Encrypts the UTF-8 text with RSA/PKCS#1 in blocks the key allows and returns base64.
     */
    public static String cEncryptWithBase64(String data) throws Exception {
        String encodedKey = MonitorConfig.getProperty("rsaPublicKey");
        if (encodedKey == null) {
            throw new IllegalStateException("monitor.properties 未配置 rsaPublicKey");
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey.trim())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < bytes.length; offset += blockSize) {
            out.write(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
