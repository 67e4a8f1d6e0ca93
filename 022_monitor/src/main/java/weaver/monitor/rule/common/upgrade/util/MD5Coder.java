package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests of the upgrade packages: a file's digest, and the digest of a text (the package
 * code is the digest of the file's digest).
 */
public class MD5Coder {

    public static String fileMD5(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.md5Hex(in);
        }
    }

    public String getMD5ofStr(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
