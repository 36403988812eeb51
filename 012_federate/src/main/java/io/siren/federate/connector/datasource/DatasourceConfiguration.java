/*
 * Common contract for a datasource's settings: it reports its DatasourceType and hands validation
 * error messages to a consumer.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.config.ConfigProperties;

import java.util.function.Consumer;

public interface DatasourceConfiguration extends ConfigProperties<DatasourceConfiguration> {

    DatasourceType getType();

    void validate(final Consumer<String> errorConsumer);
}
