/*
 * Defines how secrets of type T are encoded and checked; verifySecret treats a secret as valid
 * only when the codec is available and authenticate completes without throwing.
 */
package io.siren.federate.connector.search3;

public interface SecretCodec<T> {
    static final String CLEAR_PASSWORD_MARKER = "__SIREN_CLEAR_PASSWORD__";

    T encode(String value);

    boolean isAvailable();

    default boolean verifySecret(final String secretKey) {
        if (isAvailable()) {
            try {
                authenticate(secretKey);
                return true;
            } catch (final Exception ex) {
                return false;
            }
        }

        return false;
    }

    T authenticate(final String password);

    T mergeWith(T existingValue);
}
