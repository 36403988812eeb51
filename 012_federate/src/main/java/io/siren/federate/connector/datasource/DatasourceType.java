/*
 * Lists the datasource kinds, each with a string id that keys its settings in stored sources. Each
 * constant supplies its own way to build a DatasourceConfiguration from a properties map or from a
 * transport stream; JDBC delegates both to JdbcConfiguration. A static index maps ids to
 * constants, and fromSourceKeys and fromId resolve a stored key back to a constant.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.io.stream.StreamInput;

public enum DatasourceType {
    JDBC("jdbc") {
        @Override
        public DatasourceConfiguration createConfiguration(final Map<String, Object> properties) {
            return JdbcConfiguration.fromMap(properties).build();
        }

        @Override
        public DatasourceConfiguration readConfiguration(final StreamInput in) throws IOException {
            // Reads the fields in the order JdbcConfiguration.writeTo writes them, then builds.
            return JdbcConfiguration.read(in).build();
        }
    };

    private final String id;

    private static final Map<String, DatasourceType> typesById;

    static {
        // Runs after every constant is constructed, so all() is complete here; a repeated id
        // throws, which fails class initialization.
        final Map<String, DatasourceType> m = new HashMap<>();
        for (DatasourceType type : DatasourceType.all()) {
            if (m.putIfAbsent(type.id, type) != null) {
                throw new RuntimeException("Configuration types must have an unique ID: " + type.id);
            }
        }
        typesById = Collections.unmodifiableMap(m);
    }

    public static DatasourceType[] all() {
        return DatasourceType.values().clone();
    }

    /**
     * Expects the constant name, e.g. "JDBC", not the id "jdbc".
     */
    public static DatasourceType fromName(String name) {
        return valueOf(DatasourceType.class, name);
    }

    DatasourceType(final String id) {
        this.id = id;
    }

    /**
     * Returns null for a null or empty set or when no id matches; with several ids present, the
     * first constant in declaration order wins, e.g. {"jdbc", "other"} gives JDBC.
     */
    public static DatasourceType fromSourceKeys(final Set<String> sourceKeys) {
        if (sourceKeys == null || sourceKeys.isEmpty()) {
            return null;
        } else {
            for (DatasourceType type : DatasourceType.all()) {
                if (sourceKeys.contains(type.id)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Exact, case-sensitive id match: "jdbc" gives JDBC, "JDBC" gives null.
     */
    public static DatasourceType fromId(final String sourceKey) {
        return typesById.get(sourceKey);
    }

    public String getId() {
        return id;
    }

    /**
     * Creates a datasource configuration of this type.
     *
     * @param properties Configuration properties.
     * @return A datasource configuration.
     */
    public abstract DatasourceConfiguration createConfiguration(final Map<String, Object> properties);

    /**
     * Reads a datasource configuration of this type.
     *
     * @param in The configuration data stream.
     * @return A datasource configuration.
     */
    public abstract DatasourceConfiguration readConfiguration(final StreamInput in) throws IOException;
}
