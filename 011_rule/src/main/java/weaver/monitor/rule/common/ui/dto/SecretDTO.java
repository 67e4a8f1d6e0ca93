package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The TOTP second factor of a console user: whether it is on (code), the user, the secret and its otpauth url.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretDTO {
    private String code;
    private String username;
    private String secretKey;
    private String url;
}
