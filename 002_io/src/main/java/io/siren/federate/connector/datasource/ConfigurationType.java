/*
 * Lists the kinds of datasource configuration and, for each constant, how to build one from a
 * parsed property map or read one back from a transport stream. Each constant carries a short type
 * key. A static block indexes the constants by that key when the class loads. fromKey and
 * fromSourceKeys turn keys back into constants, so callers can dispatch to the matching builder.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;

public enum ConfigurationType
{
    /**
     * JdbcConfiguration reads streams through readFrom, while ElasticConfiguration uses
     * fromStream; both return builders that are built at once.
     */
    JDBC("jdbc")
            {
                @Override
                public JdbcConfiguration createConfiguration(Map<String, Object> properties)
                {
                    return JdbcConfiguration.fromMap(properties).build();
                }

                @Override
                public JdbcConfiguration readConfiguration(StreamInput in) throws IOException
                {
                    return JdbcConfiguration.readFrom(in).build();
                }
            },
    ELASTIC("elastic")
            {
                @Override
                public ElasticConfiguration createConfiguration(Map<String, Object> properties)
                {
                    return ElasticConfiguration.fromMap(properties).build();
                }

                @Override
                public ElasticConfiguration readConfiguration(StreamInput in) throws IOException
                {
                    return ElasticConfiguration.fromStream(in).build();
                }};

    private final String typeKey;

    public static ConfigurationType[] copyValues()
    {
        return values().clone();
    }

    /**
     * Looks up by Java constant name such as JDBC, not by type key; an unknown name throws
     * IllegalArgumentException and a null name throws NullPointerException.
     */
    public static ConfigurationType fromName(String name)
    {
        return Enum.valueOf(ConfigurationType.class, name);
    }

    ConfigurationType(String id)
    {
        typeKey = id;
    }

    /**
     * Returns the first constant, in declaration order, whose key is in the set, so a set holding
     * both keys gives JDBC. Null, empty or unmatched sets return null rather than throwing.
     */
    public static ConfigurationType fromSourceKeys(Set<String> sourceKeys)
    {
        if (sourceKeys == null || sourceKeys.isEmpty()) {
            return null;
        }
        for (ConfigurationType type : copyValues()) {
            if (sourceKeys.contains(type.typeKey)) {
                return type;
            }
        }
        return null;
    }

    private static final Map<String, ConfigurationType> typesByKey;

    static {
        // putIfAbsent returns the earlier entry when two constants share a key, so a duplicate
        // fails class initialisation instead of one constant silently shadowing the other.
        Map<String, ConfigurationType> map = new HashMap<String, ConfigurationType>();
        for (ConfigurationType type : copyValues()) {
            if (map.putIfAbsent(type.typeKey, type) != null) {
                throw new ElasticsearchException("Configuration types must have an unique ID: " + type.typeKey);
            }
        }
        typesByKey = Collections.unmodifiableMap(map);
    }

    /**
     * Unlike fromSourceKeys, an unknown or null key throws IllegalArgumentException.
     */
    public static ConfigurationType fromKey(String sourceKey)
    {
        if (typesByKey.containsKey(sourceKey)) {
            return typesByKey.get(sourceKey);
        }
        throw new IllegalArgumentException("Unknown configuration type: ["+sourceKey+"].");
    }

    public String getTypeKey()
    {
        return typeKey;
    }

    public abstract Configuration createConfiguration(Map<String, Object> properties);

    public abstract Configuration readConfiguration(StreamInput in) throws IOException;
}
