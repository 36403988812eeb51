package io.siren.federate.connector.jdbc;

/**
 * A value, such as a password, that can be encrypted and decrypted with an encryption key.
 */
public interface EncryptableValue<T> {

  /**
   * Marker string for a clear text password.
   */
  public static final String CLEAR_PASSWORD_MARKER = "__SIREN_CLEAR_PASSWORD__";

  /**
   * Create a new instance of the implementing class from a clear text value.
   *
   * @param value a clear text value.
   * @return a new instance of the implementing class initialized with the value.
   */
  T fromClearText(String value);

  /**
   * Determine if the field is encrypted or not.
   *
   * @return true if the value is encrypted.
   */
  boolean isEncrypted();

  /**
   * Can we decrypt this value with the supplied encryption key?
   * @param encryptionKey the encryption key to check if we can decrypt with.
   * @return true if we can decrypt this value. False otherwise.
   */
  default boolean canDecrypt(String encryptionKey) {
    // A value in clear text reports false, because there is nothing to decrypt.
    if (isEncrypted()) {
      // The key is tested by a full decryption whose result is discarded; any exception, whatever
      // its cause, counts as "cannot decrypt".
      try {
        decrypt(encryptionKey);
        return true;
      } catch (Exception ex) {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Decrypt the value.
   *
   * @param encryptionKey the encryption key to decrypt the value with.
   * @return decrypted value as the same type as this object.
   */
  T decrypt(String encryptionKey);

  /**
   * Encrypt the value.
   *
   * @return the encrypted value.
   */
  T encrypt(T encryptionKey);

}
