package io.siren.federate.connector.n;

public interface SecretCodec<T> {

    String CLEAR_PASSWORD_MARKER = "__SIREN_CLEAR_PASSWORD__";

    /**
     * Indicate whether this codec is enabled.
     * @return true if the datasources can be encrypted.
     */
    boolean isEnabled();

    /**
     * Decrypt the encrypted value.
     * @param encrypted the encrypted value.
     * @return the decrypted datasource.
     */
    T decrypt(String encrypted);

    /**
     * Encrypt the datasource using the key configured in the SecretCodec.
     * @param datasource a datasource to encrypt.
     * @return an encrypted datasource or the input value.
     */
    T encrypt(T datasource);

    /**
     * Apply the provided key to this codec.
     * @param encryptionKey the key used to encrypt the datasource.
     * @return the result of applying the key.
     */
    T applyKey(String encryptionKey);

    /**
     * Indicate whether the provided key is a valid encryption key.
     * @param encryptionKey the key used to encrypt the datasource.
     * @return true when the codec is enabled and the key can be applied.
     */
    default boolean isValidKey(final String encryptionKey) {
        if (this.isEnabled()) {
            try {
                this.applyKey(encryptionKey);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
