/*
 * Holds the one setting of an elastic datasource, a cluster alias, as an immutable value built
 * through the nested Builder. The Builder is filled from a parsed map, a transport stream or an
 * existing instance. The instance writes itself to a stream as a version number followed by the
 * alias, and to XContent as an {alias: ...} object. Every virtual index name resolves to that same
 * alias.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ElasticConfiguration implements Configuration {

    /**
     * Format number that writeTo writes first. The stream Builder accepts only 1, so a layout
     * change needs a new number and a matching new case there.
     */
    final static int VERSION = 1;
    
    public static final String ALIAS_KEY = "alias";
    
    private final String alias;

    private ElasticConfiguration(Builder builder) {
        alias = builder.clusterAlias;
    }

    @Override
    public int hashCode() {
        return Objects.hash(alias);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof ElasticConfiguration))
            return false;

        ElasticConfiguration o = (ElasticConfiguration) other;
        return Objects.equals(alias, o.alias);
    }

    @Override
    public ConfigurationType getConfigurationType() {
        return ConfigurationType.ELASTIC;
    }

    @Override
    public void validate(final Consumer<String> errorConsumer) {

        // Blank covers null, empty and whitespace-only aliases. Problems go to the consumer rather
        // than being thrown, so a caller can collect every error.
        if(StringUtils.isBlank(alias)) {
            errorConsumer.accept("["+ALIAS_KEY+"] is missing.");
        }
    }

    @Override
    public String resolveAlias(String virtualIndexName) {
        return getAlias();
    }

    public Configuration decryptSecret(String secretKey) {
        return this; // no secrets to decrypt
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    public Configuration encryptSecret(String secretKey) {
        return this; // no secrets to encrypt
    }

    @Override
    public Configuration merge(Configuration existingValues) {
        if((alias == null) && (existingValues != null)) {
            String newClusterAlias = ((ElasticConfiguration)existingValues).alias;
            if (newClusterAlias != null)
                return toBuilder().setClusterAlias(newClusterAlias).build();
            else
                return this;
        }
        else
            return this;
    }
    
    public String getAlias() {
        return alias;
    }

    @Override
    public void writeTo(StreamOutput output) throws IOException {
        // The version must come before the fields because Builder(StreamInput) reads it first to
        // choose the layout.
        output.writeInt(VERSION);
        output.writeString(alias);
    }
    
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params)
            throws IOException {
        builder.startObject();
        builder.field(ALIAS_KEY, alias);
        builder.endObject();
        return builder;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder fromMap(Map<String,Object> source) {
        // Fails fast on a null map; the map Builder then checks each key.
        return new Builder(Objects.requireNonNull(source, "The source cannot be null."));
    }

    public static Builder fromStream(StreamInput in) throws IOException {
        return new Builder(Objects.requireNonNull(in, "The stream input cannot be null."));
    }
    
    public Builder toBuilder() {
        return new Builder(this);
    }
    
    @Override
    public Object authenticate(String s) {
        return encryptSecret(s);
    }

    @Override
    public Object encode(String s) {
        return decryptSecret(s);
    }
    
    public static class Builder {
        
        private String clusterAlias;

        private Builder() {}

        private Builder(ElasticConfiguration configuration) {
            setClusterAlias(configuration.alias);
        }
        
        /**
         * Only the alias key is accepted; any other key throws IllegalArgumentException, so
         * unexpected properties are rejected rather than ignored. Values go through toString, so a
         * number 5 becomes "5".
         */
        private Builder(Map<String,Object> source) {
            source.forEach((key,value) -> {
                String valueString = value.toString();
                switch(key) {
                case ALIAS_KEY :
                {
                    setClusterAlias(valueString);
                    break;
                }
                default :
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
                } // switch
            }); // forEach
        }

        /**
         * Reads the int that writeTo wrote, then the fields laid out for that version; any other
         * version throws ElasticsearchException.
         */
        private Builder(StreamInput in) throws IOException {
            int version = in.readInt();
            switch (version)
            {
                case 1:
                    readAlias(in);
                    break;
                default:
                    throw new ElasticsearchException("Unsupported Elasticsearch configuration version: " + version + ".");
            }
        }

        private void readAlias(StreamInput in) throws IOException {
            setClusterAlias(in.readString());
        }

        public Builder setClusterAlias(String clusterAlias) {
            this.clusterAlias = clusterAlias;
            return this;
        }
        
        public ElasticConfiguration build() {
            return new ElasticConfiguration(this);
        }
    }
    
}
