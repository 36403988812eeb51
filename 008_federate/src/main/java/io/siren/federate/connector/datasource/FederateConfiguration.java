/*
 * Configuration for a datasource of type FEDERATE, holding only the type and alias from the base
 * class. Instances come from a new builder, from a map, from a stream or from an existing
 * instance. The builder starts at FEDERATE and refuses any other type, so every built instance
 * carries FEDERATE. Validation reports a wrong type or a blank alias to the error consumer rather
 * than throwing.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Configuration type for Federate datasources.
 */
public class FederateConfiguration extends BaseConfiguration<FederateConfiguration> {

    public FederateConfiguration(FederateConfigurationBuilder builder) {
        this.type = builder.type;
        this.alias = builder.alias;
    }

    public static FederateConfigurationBuilder builder() {
        return new FederateConfigurationBuilder();
    }

    public static FederateConfigurationBuilder fromMap(Map<String, Object> source) {
        return (FederateConfigurationBuilder) new FederateConfigurationBuilder().fromMap(source);
    }

    public static FederateConfigurationBuilder fromStream(StreamInput in) throws IOException {
        // Both stream versions can load here: version 1 sets FEDERATE itself, and version 2 must
        // carry FEDERATE or setType throws InvalidParameterException.
        return (FederateConfigurationBuilder) new FederateConfigurationBuilder().readFrom(in);
    }

    public FederateConfigurationBuilder toBuilder() {
        return (FederateConfigurationBuilder) new FederateConfigurationBuilder().copyFrom(this);
    }

    @Override
    public void validate(Consumer<String> errorConsumer) {
        // Both checks always run, so a configuration with both problems reports two errors.
        if (this.type == null || this.type != ConfigurationType.FEDERATE) {
            errorConsumer.accept("configuration [type] is missing or invalid (only " + ConfigurationType.FEDERATE + " allowed).");
        }
        if (StringUtils.isBlank(this.alias)) {
            errorConsumer.accept("[alias] is missing.");
        }
    }

    @Override
    public ConfigurationBuilder newBuilder() {
        return this.toBuilder();
    }

    public static class FederateConfigurationBuilder extends ConfigurationBuilder<FederateConfiguration> {
        public FederateConfigurationBuilder() {
            setType(ConfigurationType.FEDERATE);
        }

        @Override
        protected ConfigurationBuilder<FederateConfiguration> setType(ConfigurationType configType) {
            // Checked before the base check so only FEDERATE passes, including for the type read
            // from a map or a stream.
            if (configType != ConfigurationType.FEDERATE) {
                throw new InvalidParameterException("Cannot build FederateConfiguration with type: " + configType);
            }
            return super.setType(configType);
        }

        @Override
        public FederateConfiguration build() {
            return new FederateConfiguration(this);
        }

    }
}
