package io.siren.federate.connector.datasource;

import io.siren.federate.connector.config.ConfigProperties;

import java.util.function.Consumer;

public interface Configuration extends ConfigProperties<Configuration>
{
    
    /**
     * Gets the type of this configuration.
     *
     * @return the type of this configuration.
     */
    ConfigurationType getConfigurationType();
    
    /**
     * Problems are reported through errorConsumer one by one, so a caller can gather all of them.
     */
    void validate(final Consumer<String> errorConsumer);

    String resolveAlias(String virtualIndexName);
    
}
