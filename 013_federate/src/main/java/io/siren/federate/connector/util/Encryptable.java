package io.siren.federate.connector.util;

/**
 * A value whose secrets can be encrypted with the connector's secret key. Both conversions return
 * a new value and leave this one unchanged.
 */
public interface Encryptable<T> {

    T encrypt(String secretKey);

    T decrypt(String secretKey);

    boolean isEncrypted();
}
