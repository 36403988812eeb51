package io.siren.federate.connector.common;

import org.elasticsearch.core.Nullable;

/**
 * Stored content whose secrets can be encrypted with the connector secret key, and which can take
 * the values it leaves unset from the content stored before it.
 */
public interface DocumentSource<T> {

    T encrypt(String secretKey);

    T decrypt(String secretKey);

    boolean isEncrypted();

    /**
     * @param existing the content stored before, or null when there is none
     */
    T mergeWith(@Nullable T existing);

    /**
     * Content that is already encrypted is not encrypted again.
     */
    default boolean shouldSkipEncryption(String secretKey) {
        return isEncrypted();
    }
}
