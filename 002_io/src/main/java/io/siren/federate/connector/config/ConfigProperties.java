package io.siren.federate.connector.config;


/**
 * Properties can be encrypted with a secret, written to transport streams and rendered as XContent.
 */
public interface ConfigProperties<Properties extends ConfigProperties<Properties>> extends
        io.siren.federate.connector.configdocument.ConfigProperties<Properties> {
    String INCLUDE_PASSWORD = "include_password";
}
