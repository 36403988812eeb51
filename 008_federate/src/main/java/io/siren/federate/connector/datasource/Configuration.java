package io.siren.federate.connector.datasource;

import java.util.function.Consumer;

import io.siren.federate.connector.configdocument.ConfigProperties;

/**
 * Generic representation of any kind of configuration.
 */
public interface Configuration extends ConfigProperties<Configuration> {

    ConfigurationType getType();

    /**
     * Validate the configuration properties.
     * @param errorConsumer Consumes each error reported during the validation.
     */
    void validate(Consumer<String> errorConsumer);

    /**
     * The base implementation ignores virtualIndexName and returns the configured alias.
     */
    String resolveAlias(String virtualIndexName);

    /**
     * Takes the values this configuration leaves unset from the stored one.
     */
    Configuration merge(Configuration existingValues);

    @Override
    default Configuration mergeWith(Configuration existingValues) {
        return merge(existingValues);
    }

    /**
     * {@link #encrypt} under the name the configurations implement it with.
     */
    default Object encryptValue(String secretKey) {
        return encrypt(secretKey);
    }

    /**
     * {@link #decrypt} under the name the configurations implement it with.
     */
    default Object decryptValue(String secretKey) {
        return decrypt(secretKey);
    }
}
