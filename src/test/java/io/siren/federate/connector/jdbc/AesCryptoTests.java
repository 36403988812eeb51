/*
 * Sends values through AesCrypto with random keys. It checks how encrypted text is told apart from
 * clear text and which exception each failure raises. Every call to key() makes a new key, so two
 * calls never share one.
 */
package io.siren.federate.connector.jdbc;

import java.util.Base64;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.test.ESTestCase;

/**
 * Datasource and ingestion passwords are stored encrypted with the connector's key and decrypted before use.
 */
public class AesCryptoTests extends ESTestCase {

    private static String key() {
        // 16 random bytes, Base64-encoded into the key string that AesCrypto takes.
        return Base64.getEncoder().encodeToString(randomByteArrayOfLength(16));
    }

    public void testEncryptedValuesDecryptWithTheirKeyAndClearTextPassesThrough() {
        String key = key();
        String encrypted = AesCrypto.encrypt("secret", key);
        assertTrue(encrypted, encrypted.startsWith("SAGP1:"));
        assertTrue(AesCrypto.isEncrypted(encrypted));
        // Encrypting the same value twice gives different text, so encrypted values can't be
        // compared to find equal passwords.
        assertNotEquals(encrypted, AesCrypto.encrypt("secret", key));
        assertEquals("secret", AesCrypto.decrypt(encrypted, key));

        assertFalse(AesCrypto.isEncrypted("secret"));
        // The prefix alone does not make a value encrypted; it must also have the expected number
        // of parts.
        assertFalse(AesCrypto.isEncrypted("SAGP1:only-two-parts"));
        // Clear text comes back from decrypt unchanged, and an empty string comes back as null.
        assertEquals("secret", AesCrypto.decrypt("secret", key));
        assertNull(AesCrypto.decrypt("", key));
    }

    public void testWrongKeyOrMalformedValueIsRefused() {
        String encrypted = AesCrypto.encrypt("secret", key());
        // The two key() calls give different keys, so decryption fails with the datasource message
        // instead of returning some other text.
        ElasticsearchException e = expectThrows(ElasticsearchException.class, () -> AesCrypto.decrypt(encrypted, key()));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Could not decrypt datasource"));
        // A prefixed value with too few parts is a parse error, a different exception type from
        // the one for a wrong key.
        expectThrows(ElasticsearchParseException.class, () -> AesCrypto.decrypt("SAGP1:only-two-parts", key()));
        // a key that is no AES key
        expectThrows(ElasticsearchException.class, () -> AesCrypto.encrypt("secret", Base64.getEncoder().encodeToString(new byte[5])));
    }
}
