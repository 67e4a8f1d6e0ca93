package weaver.monitor.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The upgrade packages' encryption: a package zip is encrypted into its .wes and a .wes
 * decrypted back into the zip (AES under the package key; the vendor's key is not in the code,
 * a placeholder stands for it).
 */
public class EncryUtil {
    private static final String PACKAGE_KEY = "<PACKAGE_ENCRYPT_KEY>";

    public static boolean encryptPackage(String zipPath, String wesPath) {
        return crypt(Cipher.ENCRYPT_MODE, zipPath, wesPath);
    }

    public static boolean decryptPackage(String wesPath, String zipPath) {
        return crypt(Cipher.DECRYPT_MODE, wesPath, zipPath);
    }

    private static boolean crypt(int mode, String from, String to) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(DigestUtils.md5(PACKAGE_KEY.getBytes(StandardCharsets.UTF_8)), "AES"));
            try (InputStream in = new CipherInputStream(Files.newInputStream(Paths.get(from)), cipher);
                 OutputStream out = Files.newOutputStream(Paths.get(to))) {
                in.transferTo(out);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
