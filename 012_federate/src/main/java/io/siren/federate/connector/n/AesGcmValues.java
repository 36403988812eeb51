package io.siren.federate.connector.n;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;

public class AesGcmValues {

    private static final String CHARSET = "UTF-8";

    public static final SecureRandom random = new SecureRandom();

    public static final String FORMAT_VERSION = "SAGP1";
    public static final String PREFIX = FORMAT_VERSION + ":";
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int TAG_LENGTH_BITS = 128;
    public static final int IV_LENGTH_BYTES = 96;

    /**
     * Encrypt a value using AES with Galois/Counter Mode.
     *
     * @param value         The plaintext value to encrypt
     * @param encryptionKey The external encryption key
     * @return A format-versioned, encrypted string for the given value. See {@link AesGcmValues#FORMAT_VERSION} for details.
     */
    public static String encrypt(final String value, final String encryptionKey) {
        final String checkedValue = value == null ? "" : value;
        try {
            final byte[] key = fromBase64(encryptionKey);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
            final Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);

            final byte[] iv = new byte[IV_LENGTH_BYTES];
            random.nextBytes(iv);
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
            pbeCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);

            final byte[] cipherText = pbeCipher.doFinal(checkedValue.getBytes(CHARSET));
            return PREFIX.concat(toBase64(iv)).concat(":").concat(toBase64(cipherText));
        } catch (GeneralSecurityException e) {
            throw new ElasticsearchException("Could not encrypt datasource, please ensure that the encryption key is a valid AES key " +
                    "and that the key length is supported by your JVM. Details: {}", e, e.getMessage());
        } catch (IOException e) {
            throw new ElasticsearchException("An I/O exception occurred while encrypting a value.", e);
        }
    }

    private static String toBase64(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] fromBase64(final String property) throws IOException {
        return Base64.getDecoder().decode(property);
    }

    /**
     * Decrypt a datasource using AES with Galois/Counter Mode.
     *
     * @param value         The encrypted value
     * @param encryptionKey The external encryption key
     * @return The decrypted plaintext value, the value itself when it is not encrypted, or null when it is empty.
     */
    public static String decrypt(final String value, final String encryptionKey) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        final String[] fields = value.split(":");
        if (!value.startsWith(PREFIX)) {
            return value;
        } // do nothing
        if (fields.length != 3) {
            throw new ElasticsearchParseException("Unrecognized encrypted value: [{}].", value);
        }

        final String initializationVector = fields[1];
        final String encryptedPayload = fields[2];

        try {
            final Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);
            final byte[] key = fromBase64(encryptionKey);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
            final byte[] iv = fromBase64(initializationVector);
            pbeCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(TAG_LENGTH_BITS, iv));

            final byte[] payload = fromBase64(encryptedPayload);
            return new String(pbeCipher.doFinal(payload), CHARSET);
        } catch (GeneralSecurityException e) {
            throw new ElasticsearchException("Could not decrypt datasource; please ensure that the secret key specified in " +
                    "elasticsearch.yml is correct or reset the datasource password and save it.", e);
        } catch (IOException e) {
            throw new ElasticsearchException("An I/O exception occurred while decrypting a value.", e);
        }
    }

    /**
     * Check if a value contains the versioned encryption prefix and the expected number of
     * elements following the prefix.
     * @param value an possibly encrypted datasource.
     * @return true if the value appears to be encrypted.
     */
    public static boolean isEncrypted(final String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        if (value.startsWith(PREFIX)) {
            final String[] fields = value.split(":");
            return fields.length == 3;
        }
        return false;
    }
}
