package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Each constant pairs an ID with factories that build its configuration from a map or a stream.
 * The ID is also the key under which a stored datasource holds its configuration object.
 */
public enum ConfigurationType {

    JDBC("jdbc") {
        public JdbcConfiguration createFromMap(Map<String, Object> properties) {
            return JdbcConfiguration.fromMap(properties).build();
        }

        public JdbcConfiguration createFromStream(StreamInput in) throws IOException {
            return JdbcConfiguration.readFrom(in).build();
        }

        @Override
        public Configuration newConfiguration(StreamInput input) throws IOException {
            return createFromStream(input);
        }

        @Override
        public Configuration newConfiguration(Map map) {
            return createFromMap(map);
        }
    },

    FEDERATE("federate") {
        public FederateConfiguration createFromMap(Map<String, Object> properties) {
            return FederateConfiguration.fromMap(properties).build();
        }

        public FederateConfiguration createFromStream(StreamInput in) throws IOException {
            return FederateConfiguration.fromStream(in).build();
        }

        @Override
        public Configuration newConfiguration(StreamInput input) throws IOException {
            return createFromStream(input);
        }

        @Override
        public Configuration newConfiguration(Map map) {
            return createFromMap(map);
        }
    },

    ELASTIC("elastic") {
        public ElasticConfiguration createFromMap(Map<String, Object> properties) {
            return ElasticConfiguration.fromMap(properties).build();
        }

        public ElasticConfiguration createFromStream(StreamInput in) throws IOException {
            return ElasticConfiguration.fromStream(in).build();
        }

        @Override
        public Configuration newConfiguration(StreamInput input) throws IOException {
            return createFromStream(input);
        }

        @Override
        public Configuration newConfiguration(Map map) {
            return createFromMap(map);
        }
    };
    private final String typeId;
    private static final Map<String, ConfigurationType> typesById;
    static {
        // IDs are checked for uniqueness once, when the class loads. A duplicate fails enum
        // initialisation instead of leaving lookups ambiguous.
        final Map<String, ConfigurationType> types = new HashMap<>();
        for (ConfigurationType type: values()) {
            if (types.putIfAbsent(type.typeId, type) != null) {
                throw new ElasticsearchException(
                    "Configuration types must have an unique ID: " + type.typeId
                );
            }
        }
        typesById = Collections.unmodifiableMap(types);
    }

    ConfigurationType(final String id) {
        this.typeId = id;
    }

    /**
     * Looks for the {@link ConfigurationType} that is defined by the list of keys passed as parameter.
     * @param sourceKeys The keys received from a source. Must match one of the type definitions.
     * @return An optional {@link ConfigurationType} that matches the key set. The type may not be found
     * if the sourceKeys list is null or empty or if it does not match any known datasource type.
     */
    public static ConfigurationType find(Set<String> sourceKeys) {
        if (sourceKeys == null || sourceKeys.isEmpty()) return null;

        // Constants are tried in declaration order. If a source carries keys for several types,
        // the first declared one wins and the other keys are ignored.
        for (var type: values()) {
            if (sourceKeys.contains(type.typeId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Looks for the {@link ConfigurationType} that is defined by the key passed as parameter.
     * @param sourceKey The key received from a source. Must match one of the type definitions.
     * @return The {@link ConfigurationType} identified by sourceKey.
     * @throws IllegalArgumentException If the {@link ConfigurationType} identified by sourceKey does not exist.
     */
    public static ConfigurationType find(String sourceKey) {
        // Lookup is by ID ("jdbc"), not by constant name ("JDBC"). A null or unknown key ends in
        // the exception.
        if (typesById.containsKey(sourceKey)) {
            return typesById.get(sourceKey);
        }

        throw new IllegalArgumentException("Unknown configuration type: [" + sourceKey + "].");
    }

    /**
     * @return The configuration type ID.
     */
    public String getId() {
        return this.typeId;
    }

    /**
     * Receives the object stored under getId(). The stream variant reads what the matching
     * configuration wrote.
     */
    public abstract Configuration newConfiguration(Map<String, Object> properties);

    public abstract Configuration newConfiguration(StreamInput in) throws IOException;
}
