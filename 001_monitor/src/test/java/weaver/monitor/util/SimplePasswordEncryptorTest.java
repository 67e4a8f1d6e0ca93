package weaver.monitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SimplePasswordEncryptorTest {

    @Test
    void givesTheSameSixDigitCodeForAKeyAndPadsWithZeros() {
        // SHA-256 of key + salt, first 8 bytes as a long, modulo 1 000 000
        assertEquals("529183", SimplePasswordEncryptor.encryptToSixDigit("626452"));
        assertEquals("583910", SimplePasswordEncryptor.encryptToSixDigit("123456"));
        assertEquals("051403", SimplePasswordEncryptor.encryptToSixDigit("000010"));
        assertNotEquals(SimplePasswordEncryptor.encryptToSixDigit("626452"), SimplePasswordEncryptor.encryptToSixDigit("626453"));
    }
}
