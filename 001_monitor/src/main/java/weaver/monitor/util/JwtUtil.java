package weaver.monitor.util;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import weaver.monitor.common.SystemSetting;

/**
 * Login tokens, signed HS256 with this installation's key: jwt.key of systemSetting.properties,
 * made at random on first use.
 */
public class JwtUtil {

    public static final String JWT_KEY_SETTING = "jwt.key";

    /**
     * The token's claims; throws when the token is malformed, expired or not signed with the key.
     */
    public static Claims parseJWT(String jwt) {
        return Jwts.parser().setSigningKey(generalKey()).parseClaimsJws(jwt).getBody();
    }

    /**
     * A new login token for the subject (the user's id), signed with the key.
     */
    public static String createJWT(String subject) {
        return Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(subject).setIssuedAt(new Date())
                .signWith(SignatureAlgorithm.HS256, generalKey()).compact();
    }

    private static synchronized SecretKey generalKey() {
        String key = SystemSetting.getProperty(JWT_KEY_SETTING);
        if (key == null || key.isEmpty()) {
            key = Base64.getEncoder().encodeToString((UUID.randomUUID().toString() + UUID.randomUUID()).getBytes());
            SystemSetting.setProperty(JWT_KEY_SETTING, key);
        }
        byte[] encodedKey = Base64.getDecoder().decode(key);
        return new SecretKeySpec(encodedKey, 0, encodedKey.length, "HmacSHA256");
    }
}
