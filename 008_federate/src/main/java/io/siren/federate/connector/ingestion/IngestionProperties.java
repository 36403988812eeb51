/*
 * Holds the settings of one ingestion job: where to read from (datasource, query, credentials),
 * where to write (target, staging prefix, mapping, pipeline, transforms) and when to run
 * (schedule, enable flag, exposed through ScheduleConfig). Instances are created only by the
 * nested builder, which is reached through builder(), toBuilder(), fromMap() for parsed key/value
 * input, or readFrom() for the binary stream that writeTo() produces. toXContent() renders the
 * same keys that fromMap() accepts. The encrypt, decrypt and merge operations leave the receiver
 * untouched: each returns either the same instance or a copy that shares every field except the
 * two credential objects.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.configdocument.ConfigProperties;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import io.siren.federate.connector.scheduler.ScheduleConfig;
import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class IngestionProperties implements ConfigProperties<IngestionProperties>, ScheduleConfig {
    /**
     * Written first by writeTo; readFrom rejects any stream whose leading number is larger, so a
     * reader at 1 refuses data written as 2.
     */
    private static final int VERSION = 1;
    /**
     * Keys shared by fromMap and toXContent so that rendered output parses back; "schedule" and
     * "enable_scheduler" are written as literals in both places instead.
     */
    public static final String DATASOURCE = "datasource";
    public static final String QUERY = "query";
    public static final String TARGET = "target";
    public static final String STAGING_PREFIX = "staging_prefix";
    public static final String STRATEGY = "strategy";
    public static final String PK_FIELD = "pk_field";
    public static final String MAPPING = "mapping";
    public static final String PIPELINE = "pipeline";
    public static final String TRANSFORMS = "transforms";
    public static final String ES_CREDENTIALS = "es_credentials";
    public static final String DS_CREDENTIALS = "ds_credentials";
    public static final String BATCH_SIZE = "batch_size";
    public static final String DESCRIPTION = "description";
    public static final String REMOVED_FIELDS = "removed_fields";
    public static final String VIRTUAL_INDEX = "virtual_index";
    /**
     * Indicates the datasource to query data from.
     */
    private final String datasource;
    /**
     * Indicates the query to fetch the data to ingest.
     */
    private final String query;
    /**
     * Indicates the target index name to ingest data into.
     */
    private final String target;
    /**
     * The prefix used when creating a temporary staging index.
     */
    private final String stagingPrefix;
    /**
     * The strategy to use to ingest data.
     */
    private final Strategy strategy;
    /**
     * The primary key field of the ingested documents.
     */
    private final String primaryKeyField;
    /**
     * The mapping of the documents ingested into the target index.
     */
    private final Map<String, Object> mapping;
    /**
     * Specifies a {@code pipeline} that can transform documents before indexing.
     */
    private final Map<String, Object> pipeline;
    /**
     * The transforms to apply
     */
    private final List<TransformConfiguration> transforms;
    /**
     * Indicates when the ingest is supposed to run.
     */
    private final String schedule;
    /**
     * Indicates if the scheduler has to run the ingestion.
     */
    private final Boolean enableScheduler;
    /**
     * Basic credentials to be used when writing into Elasticsearch.
     */
    private final BasicCredentials esCredentials;
    /**
     * Basic credentials to be used when connecting to the datasource.
     */
    private final BasicCredentials dsCredentials;
    /**
     * The number of documents to be sent at once to Elasticsearch.
     */
    private final Integer batchSize;
    /**
     * A detailed description about the ingestion.
     */
    private final String description;
    /**
     * List of column names to be removed from the datasource query.
     */
    private final List<String> removedFields;
    /**
     * Optional; toXContent omits it when null.
     */
    private final String virtualIndex;
    
    /**
     * Both list fields are copied into new unmodifiable lists, and a null or empty builder list
     * becomes the empty list, so the getters, toXContent and writeTo never see null lists and
     * later builder calls cannot change this instance. Maps and credentials are kept by reference.
     */
    private IngestionProperties(final IngestionPropertiesBuilder builder) {
        this.datasource = builder.datasource;
        this.query = builder.query;
        this.target = builder.target;
        this.strategy = builder.strategy;
        this.stagingPrefix = builder.stagingPrefix;
        this.primaryKeyField = builder.primaryKeyField;
        this.mapping = builder.mapping;
        this.pipeline = builder.pipeline;
        this.transforms = builder.transforms == null || builder.transforms.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(builder.transforms));
        this.schedule = builder.schedule;
        this.enableScheduler = builder.enableScheduler;
        this.esCredentials = builder.esCredentials;
        this.dsCredentials = builder.dsCredentials;
        this.batchSize = builder.batchSize;
        this.description = builder.description;
        this.removedFields = builder.removedFields == null || builder.removedFields.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(builder.removedFields));
        this.virtualIndex = builder.virtualIndex;
    }

    /**
     * Used only by the credential operations: every other field, including the already
     * unmodifiable lists, is shared with the source, and only the two credentials are replaced.
     */
    private IngestionProperties(final IngestionProperties source, final BasicCredentials esCredentials, final BasicCredentials dsCredentials) {
        this.datasource = source.datasource;
        this.query = source.query;
        this.target = source.target;
        this.strategy = source.strategy;
        this.stagingPrefix = source.stagingPrefix;
        this.primaryKeyField = source.primaryKeyField;
        this.mapping = source.mapping;
        this.pipeline = source.pipeline;
        this.transforms = source.transforms;
        this.schedule = source.schedule;
        this.enableScheduler = source.enableScheduler;
        this.esCredentials = esCredentials;
        this.dsCredentials = dsCredentials;
        this.batchSize = source.batchSize;
        this.description = source.description;
        this.removedFields = source.removedFields;
        this.virtualIndex = source.virtualIndex;
    }

    /**
     * StringUtils.isEmpty treats both null and "" as missing, but not " "; a missing datasource is
     * reported as "[ingest.datasource] is missing.". Both checks run before validate, so several
     * errors can reach the consumer in a single call.
     */
    public void validate2(final Consumer<String> errorConsumer) {
        if (StringUtils.isEmpty(datasource)) {
            errorConsumer.accept("[" + "ingest" + "." + DATASOURCE + "] is missing.");
        }
        if (StringUtils.isEmpty(target)) {
            errorConsumer.accept("[" + "ingest" + "." + TARGET + "] is missing.");
        }
        validate(errorConsumer);
    }

    /**
     * Hashes the same seventeen fields that equals compares, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            datasource,
            query,
            target,
            strategy,
            stagingPrefix,
            primaryKeyField,
            mapping,
            pipeline,
            transforms,
            schedule,
            enableScheduler,
            esCredentials,
            dsCredentials,
            batchSize,
            description,
            removedFields,
            virtualIndex);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof IngestionProperties)) {
            return false;
        }
        final IngestionProperties otherInstance = (IngestionProperties) other;
        return StringUtils.equals(datasource, otherInstance.datasource) &&
            StringUtils.equals(query, otherInstance.query) &&
            StringUtils.equals(target, otherInstance.target) &&
            Objects.equals(strategy, otherInstance.strategy) &&
            StringUtils.equals(stagingPrefix, otherInstance.stagingPrefix) &&
            StringUtils.equals(primaryKeyField, otherInstance.primaryKeyField) &&
            Objects.equals(mapping, otherInstance.mapping) &&
            Objects.equals(pipeline, otherInstance.pipeline) &&
            Objects.equals(transforms, otherInstance.transforms) &&
            StringUtils.equals(schedule, otherInstance.schedule) &&
            Objects.equals(enableScheduler, otherInstance.enableScheduler) &&
            Objects.equals(esCredentials, otherInstance.esCredentials) &&
            Objects.equals(dsCredentials, otherInstance.dsCredentials) &&
            Objects.equals(batchSize, otherInstance.batchSize) &&
            StringUtils.equals(datasource, otherInstance.datasource) &&
            StringUtils.equals(description, otherInstance.description) &&
            Objects.equals(removedFields, otherInstance.removedFields) &&
            StringUtils.equals(virtualIndex, otherInstance.virtualIndex);
    }

    public String getDatasource() {
        return datasource;
    }

    public String getQuery() {
        return query;
    }

    public String getTarget() {
        return target;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public String getStagingPrefix() {
        return stagingPrefix;
    }

    /**
     * Never null for any instance, because both constructors end up with an unmodifiable list;
     * attempts to modify the returned list throw UnsupportedOperationException.
     */
    public List<TransformConfiguration> getTransforms() {
        return transforms;
    }

    @Override
    public String getSchedule() {
        return schedule;
    }

    /**
     * Returns the boxed value as set, so it is null when "enable_scheduler" was never given.
     */
    @Override
    public Boolean isEnabled() {
        return enableScheduler;
    }

    public String getPrimaryKeyField() {
        return primaryKeyField;
    }

    /**
     * Null when no batch size was set; writeTo and toXContent both pass it through as null.
     */
    public Integer getBatchSize() {
        return batchSize;
    }

    public Map<String, Object> getMapping() {
        return mapping;
    }

    public Map<String, Object> getPipeline() {
        return pipeline;
    }

    public BasicCredentials getEsCredentials() {
        return esCredentials;
    }

    public BasicCredentials getDsCredentials() {
        return dsCredentials;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getRemovedFields() {
        return removedFields;
    }

    public String getVirtualIndex() {
        return virtualIndex;
    }

    /**
     * It creates a properties instance with encrypted credentials. The values for all
     * the fields of the credentials will be encrypted.
     *
     * @param secretKey the secret key.
     * @return a properties instance with all the encrypted values.
     */
    public IngestionProperties withEncryptedCredentials(final String secretKey) {
        // With no credentials there is nothing to encrypt, so the same instance is returned and no
        // copy is made.
        if (esCredentials == null && dsCredentials == null) {
            return this;
        }
        // Each credential is encrypted on its own; a missing one stays null in the copy.
        final BasicCredentials newEsCredential = esCredentials == null ? null : esCredentials.encrypt(secretKey);
        final BasicCredentials newDsCredential = dsCredentials == null ? null : dsCredentials.encrypt(secretKey);
        return new IngestionProperties(this, newEsCredential, newDsCredential);
    }

    /**
     * Verifies that the current credentials are in a valid state.
     *
     * @return true if all the sub properties that contain credentials are in a valid
     * state for persisting. All of them are encrypted.
     */
    @Override
    public boolean isEncrypted() {
        // An absent credential counts as encrypted, so an instance with no credentials at all
        // reports true.
        return (esCredentials == null || esCredentials.isEncrypted()) && (dsCredentials == null || dsCredentials.isEncrypted());
    }

    /**
     * It creates a properties instance with decrypted credentials. The values for all
     * the fields of the credentials will be decrypted.
     *
     * @param secretKey the secret key.
     * @return a properties instance with all the decrypted values.
     */
    public IngestionProperties withDecryptedCredentials(final String secretKey) {
        // Mirrors withEncryptedCredentials: no credentials returns this, otherwise each present
        // credential is decrypted into a copy.
        if (esCredentials == null && dsCredentials == null) {
            return this;
        }
        final BasicCredentials newEsCredentials = esCredentials == null ? null : esCredentials.decrypt(secretKey);
        final BasicCredentials newDsCredentials = dsCredentials == null ? null : dsCredentials.decrypt(secretKey);
        return new IngestionProperties(this, newEsCredentials, newDsCredentials);
    }

    /**
     * It combines the properties, this instance, with the other passed as a parameter. Only the credentials
     * are used from the parameter value. For the rest of the settings, these from this current instance are
     * used.
     *
     * @param existingValues the values from other properties instance that are going to be reused.
     * @return a new properties instance with the credentials merged with existingValues and the rest of the settings
     * from the current instance.
     */
    public IngestionProperties mergeWith(final IngestionProperties existingValues) {
        // A credential survives only if this instance has one: when this.esCredentials is null the
        // result has none, even if existingValues holds one. Otherwise BasicCredentials.mergeWith
        // receives the matching credential of existingValues, or null when existingValues itself
        // is null. A new instance is always returned.
        final BasicCredentials newEsCredentials = esCredentials == null ? null : esCredentials.mergeWith(existingValues == null ? null :
            existingValues.esCredentials);
        final BasicCredentials newDsCredentials =  dsCredentials == null ? null : dsCredentials.mergeWith(existingValues == null ? null :
            existingValues.dsCredentials);
        return new IngestionProperties(this, newEsCredentials, newDsCredentials);
    }

    /**
     * It returns the mapping of the fields.
     * The mapping attribute of the ingestion properties takes precedence. If it is not defined, the mapping
     * is built from the transforms.
     *
     * @return the mapping in a Map of the fields and the properties.
     */
    public Map<String, Object> getEffectiveMapping() {
        // An empty map counts as undefined, so mapping {} falls through to the transforms; with no
        // transforms, buildMapping receives the empty list.
        if (mapping != null && !mapping.isEmpty()) {
            return mapping;
        }
        return TransformConfiguration.buildMapping(transforms);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // Datasource, query, target, pk_field, schedule, enable_scheduler, batch_size and
        // description are always written, even when null. The other keys are skipped when null, or
        // for the two lists when empty. A non-null but empty mapping is still written.
        builder.startObject();
        builder.field(DATASOURCE, datasource);
        builder.field(QUERY, query);
        builder.field(TARGET, target);
        if (strategy != null) {
            builder.field(STRATEGY, strategy);
        }
        if (stagingPrefix != null) {
            builder.field(STAGING_PREFIX, stagingPrefix);
        }
        builder.field(PK_FIELD, primaryKeyField);
        if (pipeline != null) {
            builder.field(PIPELINE, pipeline);
        }
        // isEmpty is called without a null check because the constructors never leave this list
        // null.
        if (!removedFields.isEmpty()) {
            builder.field(REMOVED_FIELDS, removedFields);
        }
        if (mapping != null) {
            builder.field(MAPPING, mapping);
        }
        if (!transforms.isEmpty()) {
            builder.field(TRANSFORMS, transforms);
        }
        builder.field("schedule", schedule);
        builder.field("enable_scheduler", enableScheduler);
        if (esCredentials != null) {
            // The caller's params are passed to the credential's own rendering instead of a fixed
            // set.
            builder.field(ES_CREDENTIALS, esCredentials, params);
        }
        if (dsCredentials != null) {
            builder.field(DS_CREDENTIALS, dsCredentials, params);
        }
        builder.field(BATCH_SIZE, batchSize);
        builder.field(DESCRIPTION, description);
        if (virtualIndex != null) {
            builder.field(VIRTUAL_INDEX, virtualIndex);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // The order of these writes is the wire format; readFrom reads the same fields in the same
        // order, so adding, removing or reordering a field means changing both methods and
        // VERSION.
        out.writeInt(VERSION);
        out.writeOptionalString(datasource);
        out.writeOptionalString(query);
        out.writeOptionalString(target);
        // Strategy is written by its enum name, for example "INCREMENTAL", which readFrom turns
        // back through setStrategy(String).
        out.writeOptionalString(strategy == null ? null : strategy.name());
        out.writeOptionalString(stagingPrefix);
        out.writeOptionalString(primaryKeyField);
        out.writeGenericMap(mapping);
        out.writeGenericMap(pipeline);
        out.writeCollection(transforms == null ? Collections.emptyList() : transforms);
        out.writeOptionalString(schedule);
        out.writeOptionalBoolean(enableScheduler);
        out.writeOptionalWriteable(esCredentials);
        out.writeOptionalWriteable(dsCredentials);
        out.writeOptionalVInt(batchSize);
        out.writeOptionalString(description);
        out.writeStringCollection(removedFields == null ? Collections.emptyList() : removedFields);
        out.writeOptionalString(virtualIndex);
    }

    public static IngestionPropertiesBuilder builder() {
        return new IngestionPropertiesBuilder();
    }

    /**
     * Returns a builder rather than an instance so that callers can adjust values before build. A
     * null value is skipped as if its key were absent. Any key not listed below fails the whole
     * map with an IllegalArgumentException; for example, key "foo" gives "Unknown attribute:
     * [foo].".
     */
    public static IngestionPropertiesBuilder fromMap(final Map<String, Object> source) {
        final IngestionPropertiesBuilder builder = new IngestionPropertiesBuilder();
        source.forEach((key, value) -> {
            if (value == null) {
                return; //skip
            }
            switch (key) {
                case DATASOURCE:
                    builder.setDatasource(PropertyConverter.asString(value));
                    break;
                case QUERY:
                    builder.setQuery(PropertyConverter.asString(value));
                    break;
                case TARGET:
                    builder.setTarget(PropertyConverter.asString(value));
                    break;
                case STRATEGY:
                    // Goes through setStrategy(String), so "replace" becomes REPLACE, and a name
                    // that matches no constant throws from Strategy.valueOf.
                    builder.setStrategy(PropertyConverter.asString(value));
                    break;
                case STAGING_PREFIX:
                    builder.setStagingPrefix(PropertyConverter.asString(value));
                    break;
                case PK_FIELD:
                    builder.setPrimaryKeyField(PropertyConverter.asString(value));
                    break;
                case MAPPING:
                    builder.setMapping(PropertyConverter.asMap(value));
                    break;
                case PIPELINE:
                    builder.setPipeline(PropertyConverter.asMap(value));
                    break;
                case BATCH_SIZE:
                    builder.setBatchSize(PropertyConverter.asInteger(value));
                    break;
                case TRANSFORMS:
                    // Appended rather than set, to match addTransforms; the builder starts with no
                    // list, so the result is exactly the parsed list.
                    builder.addTransforms(TransformConfiguration.parseList(value));
                    break;
                case "schedule":
                    builder.setSchedule(PropertyConverter.asString(value));
                    break;
                case "enable_scheduler":
                    builder.setEnableScheduler(PropertyConverter.asBoolean(value));
                    break;
                case ES_CREDENTIALS:
                    builder.setEsCredentials(BasicCredentials.fromMap(PropertyConverter.asMap(value)));
                    break;
                case DS_CREDENTIALS:
                    builder.setDsCredentials(BasicCredentials.fromMap(PropertyConverter.asMap(value)));
                    break;
                case DESCRIPTION:
                    builder.setDescription(PropertyConverter.asString(value));
                    break;
                case REMOVED_FIELDS:
                    builder.addRemovedFields(PropertyConverter.asStringList(value));
                    break;
                case VIRTUAL_INDEX:
                    builder.setVirtualIndex(PropertyConverter.asString(value));
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
            }
        });
        return builder;
    }

    public static IngestionPropertiesBuilder readFrom(final StreamInput in) throws IOException {
        // Versions up to and including VERSION are accepted; a stream that starts with 2 while
        // VERSION is 1 fails with an IOException before any field is read.
        final int version = in.readInt();
        if (version > IngestionProperties.VERSION) {
            throw new IOException("The ingestion properties can't be read. The version of the properties in the index is newer: "
                + version + ". " + IngestionProperties.VERSION + " or older was expected.");
        }
        // Reads the fields in exactly the order writeTo writes them; the add* calls start from a
        // fresh builder, so the lists end up equal to the stream contents.
        return new IngestionPropertiesBuilder()
            .setDatasource(in.readOptionalString())
            .setQuery(in.readOptionalString())
            .setTarget(in.readOptionalString())
            .setStrategy(in.readOptionalString())
            .setStagingPrefix(in.readOptionalString())
            .setPrimaryKeyField(in.readOptionalString())
            .setMapping(in.readGenericMap())
            .setPipeline(in.readGenericMap())
            .addTransforms(in.readCollectionAsList(TransformConfiguration::readFrom))
            .setSchedule(in.readOptionalString())
            .setEnableScheduler(in.readOptionalBoolean())
            .setEsCredentials(in.readOptionalWriteable(BasicCredentials::new))
            .setDsCredentials(in.readOptionalWriteable(BasicCredentials::new))
            .setBatchSize(in.readOptionalVInt())
            .setDescription(in.readOptionalString())
            .addRemovedFields(in.readCollectionAsList(StreamInput::readString))
            .setVirtualIndex(in.readOptionalString());
    }

    /**
     * Converts the current instance to a Builder.
     *
     * @return a new builder with the same properties as in the current instance.
     */
    public IngestionPropertiesBuilder toBuilder() {
        // The builder receives mutable copies of both lists, so add* calls append to the existing
        // entries without touching this instance; maps and credentials are shared with it.
        return new IngestionPropertiesBuilder(this);
    }

    @Override
    public IngestionProperties decrypt(final String secretKey) {
        return withDecryptedCredentials(secretKey);
    }

    @Override
    public IngestionProperties encrypt(String secretKey) {
        return withEncryptedCredentials(secretKey);
    }

    /**
     * Constant names are matched case-insensitively by setStrategy(String) and are what writeTo
     * puts on the stream.
     */
    public enum Strategy {
        REPLACE, INCREMENTAL
    }

    /**
     * Mutable collector for the values of one instance; its constructors are private, so it is
     * obtained through builder(), fromMap, readFrom or toBuilder. Because build copies the lists,
     * the builder can keep changing or building after a call to build without affecting earlier
     * instances.
     */
    public static class IngestionPropertiesBuilder {
        private String datasource;
        private String query;
        private String target;
        private Strategy strategy;
        private String stagingPrefix;
        private String primaryKeyField;
        private Map<String, Object> mapping;
        private Map<String, Object> pipeline;
        private List<TransformConfiguration> transforms;
        private String schedule;
        private Boolean enableScheduler;
        private BasicCredentials esCredentials;
        private BasicCredentials dsCredentials;
        private Integer batchSize;
        private String description;
        private List<String> removedFields;
        private String virtualIndex;
        
        private IngestionPropertiesBuilder() {
        }

        private IngestionPropertiesBuilder(final IngestionProperties source) {
            this.datasource = source.datasource;
            this.query = source.query;
            this.target = source.target;
            this.strategy = source.strategy;
            this.stagingPrefix = source.stagingPrefix;
            this.primaryKeyField = source.primaryKeyField;
            this.mapping = source.mapping;
            this.pipeline = source.pipeline;
            // Copied so that add* calls on this builder do not hit the source's unmodifiable list.
            this.transforms = source.transforms == null ? null : new ArrayList<>(source.transforms);
            this.schedule = source.schedule;
            this.enableScheduler = source.enableScheduler;
            this.esCredentials = source.esCredentials;
            this.dsCredentials = source.dsCredentials;
            this.batchSize = source.batchSize;
            this.description = source.description;
            this.removedFields = source.removedFields == null ? null : new ArrayList<>(source.removedFields);
            this.virtualIndex = source.virtualIndex;
        }

        public IngestionPropertiesBuilder setDatasource(final String datasourceId) {
            this.datasource = datasourceId;
            return this;
        }

        public IngestionPropertiesBuilder setQuery(final String query) {
            this.query = query;
            return this;
        }

        public IngestionPropertiesBuilder setTarget(final String targetIndex) {
            this.target = targetIndex;
            return this;
        }

        public IngestionPropertiesBuilder setStrategy(final Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public IngestionPropertiesBuilder setStrategy(final String  strategy) {
            // The name is upper-cased before Strategy.valueOf, so "Replace" maps to REPLACE; null
            // clears the strategy, and an unknown name throws IllegalArgumentException.
            this.strategy = strategy == null ? null : Strategy.valueOf(strategy.toUpperCase());
            return this;
        }

        public IngestionPropertiesBuilder setStagingPrefix(final String stagingPrefix) {
            this.stagingPrefix = stagingPrefix;
            return this;
        }

        public IngestionPropertiesBuilder setPrimaryKeyField(final String primaryKeyField) {
            this.primaryKeyField = primaryKeyField;
            return this;
        }

        public IngestionPropertiesBuilder setMapping(final Map<String, Object> mapping) {
            this.mapping = mapping;
            return this;
        }

        public IngestionPropertiesBuilder setPipeline(final Map<String, Object> pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        /**
         * Appends instead of replacing, so two calls accumulate both lists; a null argument is
         * ignored, and the list is created on first use.
         */
        public IngestionPropertiesBuilder addTransforms(final Collection<TransformConfiguration> transformList) {
            if (transformList == null) {
                return this;
            }
            if (this.transforms == null) {
                this.transforms = new ArrayList<>();
            }
            this.transforms.addAll(transformList);
            return this;
        }

        public IngestionPropertiesBuilder setSchedule(final String schedule) {
            this.schedule = schedule;
            return this;
        }

        public IngestionPropertiesBuilder setEnableScheduler(final Boolean enableScheduler) {
            this.enableScheduler = enableScheduler;
            return this;
        }

        public IngestionPropertiesBuilder setEsCredentials(final BasicCredentials esCredentials) {
            this.esCredentials = esCredentials;
            return this;
        }

        public IngestionPropertiesBuilder setDsCredentials(final BasicCredentials dsCredentials) {
            this.dsCredentials = dsCredentials;
            return this;
        }

        public IngestionPropertiesBuilder setBatchSize(final Integer batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public IngestionPropertiesBuilder setDescription(final String description) {
            this.description = description;
            return this;
        }

        /**
         * Same accumulate-on-call rule as addTransforms: null is ignored and repeated calls
         * concatenate.
         */
        public IngestionPropertiesBuilder addRemovedFields(final Collection<String> removedFields) {
            if (removedFields == null) {
                return this;
            }
            if (this.removedFields == null) {
                this.removedFields = new ArrayList<>();
            }
            this.removedFields.addAll(removedFields);
            return this;
        }

        public IngestionPropertiesBuilder setVirtualIndex(final String virtualIndex) {
            this.virtualIndex = virtualIndex;
            return this;
        }

        /**
         * Each call produces a new instance with its own copies of the lists.
         */
        public IngestionProperties build() {
            return new IngestionProperties(this);
        }
    }
}
