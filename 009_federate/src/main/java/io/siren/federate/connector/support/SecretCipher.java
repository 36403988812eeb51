/*
 * Encrypts and decrypts secret strings with AES in GCM mode under a base64 key, producing and
 * parsing text made of a prefix, a base64 IV and base64 ciphertext joined by colons. encrypt draws
 * a fresh random IV on every call. decrypt returns any value lacking the prefix unchanged, so
 * stored plain text still reads back, and isEncrypted applies the same prefix and three-part test
 * that decrypt relies on.
 */
package io.siren.federate.connector.support;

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

public class SecretCipher {

    /**
     * Shared by all callers; SecureRandom can be used from several threads.
     */
    public static final SecureRandom RANDOM = new SecureRandom();
    
    public static final String VERSION = "SAGP1";
    public static final String PREFIX = VERSION.concat(":");
    public static final String KEY_ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Authentication tag size; doFinal appends the tag to the ciphertext on encrypt and checks it
     * on decrypt.
     */
    public static final int TAG_LENGTH_BITS = 128;
    /**
     * Used as a byte count: the IV array is this many bytes long.
     */
    public static final int IV_LENGTH = 96;

    private static final String CHARSET = "UTF-8";

    public static String encrypt(String value, String b64key) {

        // Null is encrypted as the empty string, so decrypting the result gives "" rather than
        // null.
        value = value == null ? "" : value;

        try {
            // The key must decode to a length AES accepts, otherwise init throws and the
            // GeneralSecurityException branch reports it; malformed base64 makes the decoder throw
            // IllegalArgumentException instead.
            byte[] key = fromBase64(b64key);

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);

            Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);

            byte[] iv = new byte[IV_LENGTH];
            
            RANDOM.nextBytes(iv);

            pbeCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(TAG_LENGTH_BITS, iv));

            byte[] cryptoText = pbeCipher.doFinal(value.getBytes(CHARSET));

            // Format: <version>:<base64 iv>:<base64 cipher text>
            return PREFIX.concat(toBase64(iv)).concat(":").concat(toBase64(cryptoText));

        } catch (GeneralSecurityException e) {
            // The {} placeholder in the message is filled with the cause's message.
            throw new ElasticsearchException("Could not encrypt datasource, please ensure that the encryption key is a valid AES key "
                    + "and that the key length is supported by your JVM. Details: {}", e , e.getMessage());
        } catch (IOException ioe) {
            throw new ElasticsearchException("An I/O exception occurred while encrypting a value.", ioe);
        }

    }

    private static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] fromBase64(String property) throws IOException {
        return Base64.getDecoder().decode(property);
    }

    public static String decrypt(String value, String b64key) {

        // Null and empty input both give null.
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        String[] parts = value.split(":");

        // Text without the prefix counts as not encrypted and comes back as is, so "secret"
        // returns "secret".
        if (!value.startsWith(PREFIX)) {
            return value;
        }

        // Base64 output has no colon, so a well-formed value splits into exactly three parts; any
        // other count is rejected.
        if (parts.length != 3) {
            throw new ElasticsearchParseException("Unrecognized encrypted value: [{}].", value);
        }

        String iv = parts[1];
        String encrypted = parts[2];

        try {

            Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);

            byte[] key = fromBase64(b64key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
            
            // Reuses the IV stored in the value; a wrong key or altered text fails the tag check
            // and lands in the GeneralSecurityException branch.
            pbeCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(TAG_LENGTH_BITS, fromBase64(iv)));

            return new String(pbeCipher.doFinal(fromBase64(encrypted)), CHARSET);
        } catch (GeneralSecurityException e) {
            throw new ElasticsearchException("Could not decrypt datasource; please ensure that the secret key specified in elasticsearch.yml is correct " + 
            "or reset the datasource password and save it.", e);
        } catch (IOException ioe) {
            throw new ElasticsearchException("An I/O exception occurred while decrypting a value.", ioe);
        }

    }

    /**
     * True only for non-empty text with the prefix and exactly three colon-separated parts; it
     * does not check that the parts decode.
     */
    public static boolean isEncrypted(String value) {

        if (StringUtils.isEmpty(value)) {
            return false;
        }

        if (value.startsWith(PREFIX)) {
            String[] parts = value.split(":");
            return parts.length == 3;
        }

        return false;

    }

}
