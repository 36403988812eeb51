package io.siren.federate.connector.jdbc;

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

/**
 * Encrypts and decrypts strings using a shared encryption key.
 */
public class AesCrypto {

  /**
   * Shared by all calls, so every encryption draws a fresh random IV; reusing an IV with the same
   * key breaks GCM.
   */
  public static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Encrypted values have the form "SAGP1:<base64 IV>:<base64 cipher text>". ':' is not in the
   * base64 alphabet, so a well-formed value always splits into exactly 3 parts.
   */
  public static final String PREFIX = "SAGP1";
  public static final String PREFIX_SEPARATED = PREFIX.concat(":");
  public static final String ALGORITHM = "AES";
  public static final String TRANSFORMATION = "AES/GCM/NoPadding";
  public static final int GCM_TAG_LENGTH = 128;
  public static final int GCM_IV_LENGTH = 96;

  private static final String CHARSET_NAME = "UTF-8";

  /**
   * Encrypts a string using the supplied base64 encoded AES key. This will return a cipher text
   * including the IV (nonce) that is required for decryption, as base64 encoded strings.
   *
   * @param secret the clear text string to be encrypted.
   * @param key the base64 encoded key.
   * @return a base64 encoded cipher text of secret, with the IV and a version prepended.
   */
  public static String encrypt(String secret, String key) {
    // Null is encrypted as the empty string, so decrypting it later yields null, not "".
    secret = (secret == null) ? "" : secret;
    try {
      byte[] rawKey = decodeBase64(key);
      SecretKeySpec secretKey = new SecretKeySpec(rawKey, ALGORITHM);
      Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);
      byte[] iv = new byte[GCM_IV_LENGTH];
      RANDOM.nextBytes(iv);
      pbeCipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
      // GCM appends the 128-bit tag to the cipher text, so even "" encrypts to 16 bytes and the
      // third part is never empty.
      byte[] cipherText = pbeCipher.doFinal(secret.getBytes(CHARSET_NAME));
      return PREFIX.concat(":")
          .concat(encodeBase64(iv))
          .concat(":")
          .concat(encodeBase64(cipherText));
    } catch (GeneralSecurityException e) {
      throw new ElasticsearchException(
          "Could not encrypt datasource, please ensure that the encryption "
              + "key is a valid AES key and that the key length is supported by your JVM. Details: "
              + "{}",
          e,
          e.getMessage());
    } catch (IOException e) {
      throw new ElasticsearchException("An I/O exception occurred while encrypting a value.", e);
    }
  }

  /**
   * Base64 encode some bytes.
   *
   * @param bytes bytes to be encoded to base64.
   * @return the base64 encoded string.
   */
  private static String encodeBase64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Decode a base64 string.
   *
   * @param property base64 encoded key, or cipher text.
   * @return the decoded bytes.
   * @throws IOException if we are not able to decode the base64 string.
   */
  private static byte[] decodeBase64(String property) throws IOException {
    return Base64.getDecoder().decode(property);
  }

  /**
   * Decrypts the supplied cipher text using the supplied base64 key. Values that do not carry
   * the encryption prefix are returned unchanged.
   *
   * @param cipherText the cipher text to be decrypted.
   * @param key the key to decrypt the cipher text with.
   * @return clear text of the cipher text.
   */
  public static String decrypt(String cipherText, String key) {
    // Null and "" decrypt to null.
    if (StringUtils.isEmpty(cipherText)) {
      return null;
    }

    String[] split = cipherText.split(":");

    // Values without the prefix pass through unchanged, which lets stored clear text and encrypted
    // values be read the same way.
    if (cipherText.startsWith(PREFIX_SEPARATED) == false) {
      return cipherText;
    }

    if (split.length != 3) {
      throw new ElasticsearchParseException(
          "Unrecognized encrypted value: [{}].", cipherText);
    }
    String initializationVector = split[1];
    String encryptedValue = split[2];
    try {
      Cipher pbeCipher = Cipher.getInstance(TRANSFORMATION);
      final byte[] rawKey = decodeBase64(key);
      SecretKeySpec secretKey = new SecretKeySpec(rawKey, ALGORITHM);
      pbeCipher.init(
          Cipher.DECRYPT_MODE,
          secretKey,
          new GCMParameterSpec(GCM_TAG_LENGTH, decodeBase64(initializationVector)));
      // A wrong key or altered cipher text fails the tag check here and surfaces as a
      // GeneralSecurityException.
      return new String(pbeCipher.doFinal(decodeBase64(encryptedValue)), CHARSET_NAME);
    } catch (GeneralSecurityException e) {
      throw new ElasticsearchException(
          "Could not decrypt datasource; please ensure that the secret "
              + "key specified in elasticsearch.yml is correct or reset the datasource "
              + "password and save it.",
          e);
    } catch (IOException e) {
      throw new ElasticsearchException("An I/O exception occurred while decrypting a value.", e);
    }
  }

  /**
   * Determine if the value has been encrypted.
   *
   * @param value the string to check if it is encrypted.
   * @return true if the value is encrypted and false if not.
   */
  public static boolean isEncrypted(String value) {
    // Applies the same prefix and 3-part checks as decrypt, so a true result means decrypt will
    // not reject the format.
    if (StringUtils.isEmpty(value)) {
      return false;
    }
    if (value.startsWith(PREFIX_SEPARATED)) {
      String[] split = value.split(":");
      return split.length == 3;
    }
    return false;
  }
}
