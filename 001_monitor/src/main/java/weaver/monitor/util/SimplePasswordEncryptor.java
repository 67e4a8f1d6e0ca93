/*
 * Maps a password to a six-digit string. It appends a fixed salt, hashes with SHA-256 and folds
 * the first eight bytes of the digest modulo 1000000. The same input always yields the same six
 * digits.
 */
package weaver.monitor.util;

import java.security.MessageDigest;

public class SimplePasswordEncryptor {

    private static final String DEFAULT_SALT = "weaver";  // 固定盐值

    /**
     * 将密码加密为6位数字
     * @param password 原始密码
     * @return 6位数字加密结果
     */
    public static String encryptToSixDigit(String password) {
        return encryptToSixDigit(password, DEFAULT_SALT);
    }

    /**
     * 将密码加密为6位数字（指定盐值）
     * @param password 原始密码
     * @param salt 盐值
     * @return 6位数字加密结果
     */
    private static String encryptToSixDigit(String password, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so non-ASCII passwords may hash
            // differently on machines with different defaults.
            String saltedPassword = password + salt;
            byte[] hashBytes = md.digest(saltedPassword.getBytes());

            // 将字节转换为6位数字
            return bytesToSixDigit(hashBytes);
        } catch (Exception e) {
            throw new RuntimeException("加密失败", e);
        }
    }

    /**
     * 将字节数组转换为6位数字字符串
     */
    private static String bytesToSixDigit(byte[] bytes) {
        // 取字节数组的前8字节转换为long，然后取模1000000得到6位数字
        long value = 0;
        for (int i = 0; i < Math.min(8, bytes.length); i++) {
            // Packs the bytes big-endian. For example, seven zero bytes followed by 0x01 give
            // value 1, which becomes "000001". A SHA-256 digest has 32 bytes, so the loop always
            // runs eight times.
            value = (value << 8) | (bytes[i] & 0xFF);
        }

        // 取模得到6位数字（0-999999）
        int sixDigit = (int) (Math.abs(value) % 1000000);

        // 确保是6位数字，不足补零
        return String.format("%06d", sixDigit);
    }

    // 使用示例
    public static void main(String[] args) {
        // Prints the six-digit result for a sample input.
        String password = "626452";

        String encrypted = encryptToSixDigit(password);
        System.out.println(encrypted);
    }
}
