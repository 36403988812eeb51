/*
 * Holds the type and alias that every datasource configuration shares, and gives subclasses
 * equality, merging, and stream and XContent output built on those two fields. writeTo puts a
 * format version int, the type enum and an optional alias on the stream. The nested builder reads
 * either version 1 (alias only, type fixed to FEDERATE) or version 2 (type then optional alias)
 * back from a stream. It can also fill the same fields from a map keyed by "type" and "alias".
 * Each subclass returns its own builder from newBuilder, so merge can produce a copy of the right
 * concrete class. Here the encryption hooks return the instance unchanged.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Base class to implement subtypes of {@link Configuration} that knows how to stream the properties common to any subtypes.
 */
public abstract class BaseConfiguration<T extends BaseConfiguration> implements Configuration {

    /**
     * Written first by writeTo, and readFrom switches on it, so raising it needs a matching read
     * branch.
     */
    public static final int VERSION = 2;
    public static final String ALIAS_KEY = "alias";
    public static final String TYPE_KEY = "type";
    protected ConfigurationType type;
    protected String alias;

    @Override
    public int hashCode() {
        return Objects.hash(type, alias);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // The concrete subclass is not compared, only type and alias, and hashCode hashes the same
        // two fields so equal objects share a hash.
        if (!(other instanceof BaseConfiguration)) return false;
        var o = (BaseConfiguration<?>) other;
        if (o.type != this.type) return false;
        return Objects.equals(alias, o.alias);
    }

    @Override
    public final ConfigurationType getType() {
        return type;
    }

    /**
     * The virtual index name is ignored: every index resolves to the one configured alias, which
     * may be null.
     */
    @Override
    public String resolveAlias(String virtualIndexName) {
        return alias;
    }

    /**
     * Nothing is encrypted at this level, so decrypt and encrypt hand back this same instance and
     * never use the key.
     */
    public Configuration decrypt(String secretKey) {
        return this;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    public Configuration encrypt(String secretKey) {
        return this;
    }

    @Override
    public Configuration merge(Configuration existingValues) {
        // Values are taken from existingValues only when this configuration has no alias and the
        // stored one has a non-null alias; a fresh builder from newBuilder then gets the stored
        // type and alias. Example: this alias null, stored ELASTIC with alias "c1" gives a new
        // configuration with alias "c1". In every other case this is returned. existingValues must
        // be a BaseConfiguration or the cast throws ClassCastException, and the stored type must
        // pass the builder's setType check.
        if (alias == null && (existingValues != null)) {
            var type = ((BaseConfiguration<?>) existingValues).type;
            var newClusterAlias = ((BaseConfiguration<?>) existingValues).alias;
            if (newClusterAlias != null){
                return (Configuration) newBuilder()
                    .setType(type)
                    .setAlias(newClusterAlias)
                    .build();
            }
        }
        return this;
    }

    @Override
    public void writeTo(StreamOutput output) throws IOException {
        output.writeInt(VERSION);
        // Order must match readVersion2: type enum first, then the optional alias, which may be
        // null.
        output.writeEnum(type);
        output.writeOptionalString(alias);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(TYPE_KEY, type);
        builder.field(ALIAS_KEY, alias);
        builder.endObject();
        return builder;
    }

    public String getAlias() {
        return alias;
    }
    /**
     * Each subclass returns a builder pre-filled from itself; merge relies on it to build a copy
     * of the same concrete class.
     */
    public abstract ConfigurationBuilder<T> newBuilder();

    @Override
    public Object encryptValue(String value) {
        // Delegates to encrypt, so with the base behavior the result is this configuration itself,
        // not an encrypted string.
        return encrypt(value);
    }

    @Override
    public Object decryptValue(String value) {
        return decrypt(value);
    }

    /**
     * Base class for all subclasses builder implementation.
     * Concrete implementations should implement a static method that returns a new concrete builder.
     * @see BaseConfiguration#newBuilder().
     */
    public static abstract class ConfigurationBuilder<T> {
        protected ConfigurationType type;
        protected String alias;

        protected ConfigurationBuilder<T> copyFrom(BaseConfiguration configuration) {
            // Goes through setType, so the copied type is checked again against the builder's own
            // type rule.
            setType(configuration.getType())
                .setAlias(configuration.getAlias());
            return this;
        }

        @SuppressWarnings("unchecked")
        protected ConfigurationBuilder<T> fromMap(Map<String, Object> source) {
            Objects.requireNonNull(source, "The source cannot be null.");

            // Parse all general properties.
            source.forEach((key, value) -> {
                // Any key other than type or alias throws IllegalArgumentException. The type may
                // come as the enum or as its constant name, e.g. "ELASTIC"; valueOf is
                // case-sensitive and throws on an unknown name.
                switch (key) {
                    case TYPE_KEY:
                        if (value instanceof ConfigurationType) {
                            setType((ConfigurationType) value);
                        } else if (value instanceof String) {
                            setType(ConfigurationType.valueOf(value.toString()));
                        } else {
                            throw new IllegalArgumentException(String.format(
                                "Configuration type should be passed as [%s] or String not [%s].",
                                ConfigurationType.class.getSimpleName(),
                                value.getClass().getSimpleName()
                            ));
                        }
                        break;

                    case ALIAS_KEY:
                        // Any value is stored as its string form; a null value here throws
                        // NullPointerException.
                        setAlias(value.toString());
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
                }
            });
            return this;
        }

        protected ConfigurationBuilder<T> readFrom(StreamInput in) throws IOException {
            Objects.requireNonNull(in, "The stream input cannot be null.");
            var version = in.readInt();
            // The leading int picks the layout: 1 reads a plain alias and forces FEDERATE, 2 reads
            // a type and an optional alias, and any other value throws ElasticsearchException.
            return switch (version) {
                case 1 -> readVersion1(in);
                case VERSION -> readVersion2(in);
                default -> throw new ElasticsearchException(
                    "Unsupported Elasticsearch configuration version: " + version + ".");
            };
        }

        private ConfigurationBuilder<T> readVersion1(StreamInput in) throws IOException {
            // Version 1 streams carry no type, so FEDERATE is assumed, and the alias is read as a
            // required string, not an optional one.
            return setType(ConfigurationType.FEDERATE).setAlias(in.readString());
        }

        private ConfigurationBuilder<T> readVersion2(StreamInput in) throws IOException {
            return setType(in.readEnum(ConfigurationType.class)).setAlias(in.readOptionalString());
        }

        protected ConfigurationBuilder<T> setType(ConfigurationType configType) {
            // Only ELASTIC and FEDERATE pass, and null is rejected too; subclass builders narrow
            // this to their single type before calling here.
            if (!(configType == ConfigurationType.ELASTIC || configType == ConfigurationType.FEDERATE)) {
                throw new InvalidParameterException("Cannot build ElasticsearchConfiguration with type: " + configType);
            }
            type = configType;
            return this;
        }

        public ConfigurationBuilder<T> setAlias(String clusterAlias) {
            alias = clusterAlias;
            return this;
        }

        /**
         * Concrete instance must implement this method to return the proper type.
         * @return The concrete configuration.
         */
        public abstract T build();
    }

}
