/*
 * Verifies RSA-signed requests that read or update a config entry, and blocks replays. A PEM
 * public key of at least 2048 bits is loaded from the classpath. verify checks the method, the
 * timestamp format and a 300-second clock window, rebuilds the signed bytes with signingBytes,
 * checks the SHA256withRSA signature and only then records the message digest in an in-memory map.
 * The map belongs to the instance, so replays are caught only among callers sharing one instance
 * such as INSTANCE; consumeRequest is synchronized because the map is a plain HashMap.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.rule.common.util.FileUtil;

/**
 * OpenAPI RSA sign verifier.
 */
public final class OpenApiSignatureVerifier {
    public static final String PUBLIC_KEY_RESOURCE = "auth/openapi-public.pem";
    public static final OpenApiSignatureVerifier INSTANCE = new OpenApiSignatureVerifier();

    /**
     * Serves both as the allowed clock skew on either side of now and as how long a consumed
     * request is remembered.
     */
    private static final long WINDOW_SECONDS = 300L;
    private static final int MAX_REQUESTS = 10000;
    /**
     * Maps the Base64 SHA-256 of a signed message to the epoch second after which it may be
     * forgotten; touched only inside consumeRequest.
     */
    private final Map<String, Long> usedRequests = new HashMap<String, Long>();

    public static PublicKey loadPublicKey() {
        // A missing resource yields null, which the overload rejects with IllegalStateException.
        InputStream stream = FileUtil.class.getClassLoader().getResourceAsStream(PUBLIC_KEY_RESOURCE);
        return loadPublicKey(stream);
    }

    static PublicKey loadPublicKey(InputStream stream) {
        if (stream == null) {
            throw new IllegalStateException("未配置 OpenAPI 验签公钥");
        }
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            String pem = new String(output.toByteArray(), StandardCharsets.US_ASCII);
            // Strips the PEM header, footer and all whitespace so only the Base64 DER body reaches
            // X509EncodedKeySpec.
            String encoded = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
            if (((RSAPublicKey) key).getModulus().bitLength() < 2048) {
                throw new IllegalArgumentException("RSA 公钥长度不足");
            }
            return key;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("OpenAPI 验签公钥不可用", e);
        }
    }

    public void verify(PublicKey key, String method, String operation, Map<String, Object> body, String timestamp, String signature, long nowSeconds) {
        // The regex accepts 0 or up to twelve digits with no leading zero, so parseLong cannot
        // overflow and a padded form such as 0123 cannot make a second message for the same
        // second.
        if (!"POST".equals(method) || timestamp == null || !timestamp.matches("(?:0|[1-9][0-9]{0,11})") || signature == null || signature.length() > 2048) {
            throw new SecurityException("请求签名校验失败");
        }
        long created = Long.parseLong(timestamp);
        // Example: with nowSeconds 1000, timestamps 700 through 1300 pass, while 699 and 1301
        // fail.
        if (created < nowSeconds - WINDOW_SECONDS || created > nowSeconds + WINDOW_SECONDS) {
            throw new SecurityException("请求签名已过期或时间偏差过大");
        }
        String requestDigest;
        try {
            byte[] message = signingBytes(operation, body, timestamp);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(message);
            // Malformed Base64, a non-string body field or an unsupported operation all surface as
            // IllegalArgumentException and are reported as the same signature failure.
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SecurityException("请求签名校验失败");
            }
            requestDigest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(message));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("请求签名校验失败", e);
        }
        // Runs only after the signature checks out, so forged requests never use up capacity. The
        // entry expires at created + 300, the point at which the timestamp itself leaves the
        // window.
        consumeRequest(requestDigest, created + WINDOW_SECONDS, nowSeconds);
    }

    private synchronized void consumeRequest(String requestDigest, long expiresAt, long nowSeconds) {
        // Expired entries are purged first, so they neither count as duplicates nor toward the
        // 10000 limit.
        usedRequests.entrySet().removeIf(entry -> entry.getValue().longValue() < nowSeconds);
        if (usedRequests.containsKey(requestDigest)) {
            throw new SecurityException("重复请求，请使用新的时间戳重新签名");
        }
        if (usedRequests.size() >= MAX_REQUESTS) {
            throw new IllegalStateException("请求校验容量已满，请稍后重试");
        }
        usedRequests.put(requestDigest, expiresAt);
    }

    /**
     * Returns operation, newline, timestamp, newline, then the Base64 SHA-256 over the separate
     * SHA-256 hashes of serverName, dataId and content. For readConfig.json the third hash is of
     * an empty string and any content field is ignored. Hashing each field on its own keeps
     * boundaries fixed, so moving characters from serverName into dataId changes the result.
     */
    public static byte[] signingBytes(String operation, Map<String, Object> body, String timestamp) {
        boolean update = "updatedConfig.json".equals(operation);
        if (!update && !"readConfig.json".equals(operation)) {
            throw new IllegalArgumentException("不支持的操作");
        }
        try {
            MessageDigest payload = MessageDigest.getInstance("SHA-256");
            payload.update(hashField(stringField(body, "serverName")));
            payload.update(hashField(stringField(body, "dataId")));
            payload.update(hashField(update ? stringField(body, "content") : ""));
            String digest = Base64.getEncoder().encodeToString(payload.digest());
            return (operation + "\n" + timestamp + "\n" + digest).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("构造签名数据失败", e);
        }
    }

    /**
     * Writes the UTF-8 form in 4096-char chunks into a DigestOutputStream whose sink discards
     * bytes, so no full byte array is built. The digest is read only after the writer closes and
     * flushes its buffered bytes.
     */
    private static byte[] hashField(String value) throws GeneralSecurityException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int value) {
            }
            @Override
            public void write(byte[] bytes, int offset, int length) {
            }
        };
        try (Writer writer = new OutputStreamWriter(new DigestOutputStream(sink, digest), StandardCharsets.UTF_8)) {
            for (int offset = 0; offset < value.length(); offset += 4096) {
                writer.write(value, offset, Math.min(4096, value.length() - offset));
            }
        }
        return digest.digest();
    }

    private static String stringField(Map<String, Object> body, String name) {
        // A null body, a missing key, a null value or a non-String value all throw
        // IllegalArgumentException.
        Object value = body == null ? null : body.get(name);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("签名字段必须为字符串");
        }
        return (String) value;
    }
}
