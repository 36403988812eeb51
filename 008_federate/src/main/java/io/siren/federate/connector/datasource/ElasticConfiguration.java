/*
 * Configuration for a datasource of type ELASTIC, holding only the type and alias from the base
 * class. Instances come from a new builder, from a map, from a stream or from an existing
 * instance. The builder starts at ELASTIC and refuses any other type, so every built instance
 * carries ELASTIC. Validation reports a wrong type or a blank alias to the error consumer rather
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
 * Configuration type for Elasticsearch datasources.
 */
public class ElasticConfiguration extends BaseConfiguration<ElasticConfiguration> {

    public ElasticConfiguration(ElasticConfigurationBuilder builder) {
        this.type = builder.type;
        this.alias = builder.alias;
    }

    public static ElasticConfigurationBuilder builder() {
        return new ElasticConfigurationBuilder();
    }

    public static ElasticConfigurationBuilder fromMap(Map<String, Object> source) {
        return (ElasticConfigurationBuilder) new ElasticConfigurationBuilder().fromMap(source);
    }

    public static ElasticConfigurationBuilder fromStream(StreamInput in) throws IOException {
        // A version 1 stream forces FEDERATE, which this builder rejects with
        // InvalidParameterException, so only version 2 streams of type ELASTIC load here.
        return (ElasticConfigurationBuilder) new ElasticConfigurationBuilder().readFrom(in);
    }

    public ElasticConfigurationBuilder toBuilder() {
        return (ElasticConfigurationBuilder) new ElasticConfigurationBuilder().copyFrom(this);
    }

    @Override
    public void validate(Consumer<String> errorConsumer) {
        // Both checks always run, so a configuration with both problems reports two errors.
        if (this.type == null || this.type != ConfigurationType.ELASTIC) {
            errorConsumer.accept("configuration [type] is missing or invalid (only " + ConfigurationType.ELASTIC + " allowed).");
        }
        if (StringUtils.isBlank(this.alias)) {
            errorConsumer.accept("[alias] is missing.");
        }
    }

    @Override
    public ConfigurationBuilder newBuilder() {
        return this.toBuilder();
    }

    public static class ElasticConfigurationBuilder extends ConfigurationBuilder<ElasticConfiguration> {
        public ElasticConfigurationBuilder() {
            setType(ConfigurationType.ELASTIC);
        }

        @Override
        protected ConfigurationBuilder<ElasticConfiguration> setType(ConfigurationType configType) {
            // Checked before the base check so only ELASTIC passes, including for the type read
            // from a map or a stream.
            if (configType != ConfigurationType.ELASTIC) {
                throw new InvalidParameterException("Cannot build ElasticsearchConfiguration with type: " + configType);
            }
            return super.setType(configType);
        }

        @Override
        public ElasticConfiguration build() {
            return new ElasticConfiguration(this);
        }

    }
}
