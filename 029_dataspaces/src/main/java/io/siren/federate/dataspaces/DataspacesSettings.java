/*
 * Holds the node-scoped, filtered setting for the Base64-encoded X.509 RSA public key that checks
 * dataspace header signatures.
 */
package io.siren.federate.dataspaces;

import org.elasticsearch.common.settings.Setting;

public final class DataspacesSettings {

    public static final String SIREN_JWS_PUBLIC_KEY = "siren.dataspaces.jws.pubkey";

    public static final Setting<String> SIREN_JWS_PUBLIC_KEY_SETTING = Setting.simpleString(SIREN_JWS_PUBLIC_KEY, Setting.Property.NodeScope, Setting.Property.Filtered);
}
