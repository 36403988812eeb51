/*
 * Immutable configuration of one ingestion: the source datasource and query, the target index, the
 * strategy, mapping, pipeline and transforms, a schedule, and optional credentials for each side.
 * Instances come from Builder, which is filled either from a key/value map by fromMap or from a
 * stream by readFrom. They are written back out by toXContent and writeTo. The credential methods
 * (decrypt, encrypt, merge) return copies in which only the two credentials are replaced and every
 * other field is shared. validate reports missing required fields through a consumer instead of
 * throwing.
 */
package io.siren.federate.connector.ingestion;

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

import io.siren.federate.connector.config.ConfigProperties;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import io.siren.federate.connector.scheduler.Schedulable;
import io.siren.federate.connector.search3.ValueConverters;

public class IngestionProperties implements ConfigProperties<IngestionProperties>, Schedulable {

    /**
     * Written first by writeTo; readFrom refuses any stream whose version is higher than this.
     */
    private static final int VERSION = 1;

    /**
     * These keys are shared by fromMap and toXContent, so a map produced from the XContent output
     * uses the names fromMap accepts; schedule and enable_scheduler use string literals in both
     * places instead.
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


    private final String datasource;
    private final String query;
    private final String target;
    private final String stagingPrefix;
    private final Strategy strategy;
    private final String pkField;
    private final Map<String, Object> mapping;
    private final Map<String, Object> pipeline;
    /**
     * Never null after construction: a null or empty builder list becomes an empty list, and so
     * does removedFields below.
     */
    private final List<TransformConfiguration> transforms;
    private final String schedule;
    private final Boolean enableScheduler;
    private final Credentials es_credentials;
    private final Credentials ds_credentials;
    private final Integer batchSize;
    private final String description;
    private final List<String> removedFields;
    private final String virtualIndex;

    private IngestionProperties(Builder builder) {
        this.datasource = builder.datasource;
        this.query = builder.query;
        this.target = builder.target;
        this.strategy = builder.strategy;
        this.stagingPrefix = builder.stagingPrefix;
        this.pkField = builder.pkField;
        this.mapping = builder.mapping;
        this.pipeline = builder.pipeline;
        // A non-empty list is copied before being wrapped as unmodifiable, so later changes to the
        // builder's list do not reach this instance; toXContent relies on this field never being
        // null.
        this.transforms = builder.transforms == null || builder.transforms.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(builder.transforms));
        this.schedule = builder.schedule;
        this.enableScheduler = builder.enableScheduler;
        this.es_credentials = builder.es_credentials;
        this.ds_credentials = builder.ds_credentials;
        this.batchSize = builder.batchSize;
        this.description = builder.description;
        this.removedFields = builder.removedFields == null || builder.removedFields.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(builder.removedFields));
        this.virtualIndex = builder.virtualIndex;
    }

    /**
     * Used by the credential methods. The lists, maps and other fields are shared with the source
     * instance rather than copied; only the two credentials differ.
     */
    private IngestionProperties(IngestionProperties ip, Credentials es_credentials, Credentials ds_credentials) {
        this.datasource = ip.datasource;
        this.query = ip.query;
        this.target = ip.target;
        this.strategy = ip.strategy;
        this.stagingPrefix = ip.stagingPrefix;
        this.pkField = ip.pkField;
        this.mapping = ip.mapping;
        this.pipeline = ip.pipeline;
        this.transforms = ip.transforms;
        this.schedule = ip.schedule;
        this.enableScheduler = ip.enableScheduler;
        this.es_credentials = es_credentials;
        this.ds_credentials = ds_credentials;
        this.batchSize = ip.batchSize;
        this.description = ip.description;
        this.removedFields = ip.removedFields;
        this.virtualIndex = ip.virtualIndex;
    }

    /**
     * Every problem is reported rather than stopping at the first one; StringUtils.isEmpty counts
     * both null and "" as missing. Schedule checks are then added through validateSchedule.
     */
    public void validate(Consumer<String> errorConsumer) {
        if (StringUtils.isEmpty(datasource)) {
            errorConsumer.accept("[ingest.datasource] is missing.");
        }
        if (StringUtils.isEmpty(target)) {
            errorConsumer.accept("[ingest.target] is missing.");
        }
        validateSchedule(errorConsumer);
    }

    /**
     * Covers every field that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(datasource, query, target, strategy, stagingPrefix, pkField, mapping, pipeline, transforms, schedule, enableScheduler,
                es_credentials, ds_credentials, batchSize, description, removedFields, virtualIndex);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof IngestionProperties)) {
            return false;
        }

        final IngestionProperties otherInstance = (IngestionProperties) other;
        // StringUtils.equals is used for the string fields because it treats two nulls as equal
        // and one null as unequal, without throwing.
        return StringUtils.equals(this.datasource, otherInstance.datasource) &&
                StringUtils.equals(this.query, otherInstance.query) &&
                StringUtils.equals(this.target, otherInstance.target) &&
                Objects.equals(this.strategy, otherInstance.strategy) &&
                StringUtils.equals(this.stagingPrefix, otherInstance.stagingPrefix) &&
                StringUtils.equals(this.pkField, otherInstance.pkField) &&
                Objects.equals(this.mapping, otherInstance.mapping) &&
                Objects.equals(this.pipeline, otherInstance.pipeline) &&
                Objects.equals(this.transforms, otherInstance.transforms) &&
                StringUtils.equals(this.schedule, otherInstance.schedule) &&
                Objects.equals(this.enableScheduler, otherInstance.enableScheduler) &&
                Objects.equals(this.es_credentials, otherInstance.es_credentials) &&
                Objects.equals(this.ds_credentials, otherInstance.ds_credentials) &&
                Objects.equals(this.batchSize, otherInstance.batchSize) &&
                StringUtils.equals(this.datasource, otherInstance.datasource) &&
                StringUtils.equals(this.description, otherInstance.description) &&
                Objects.equals(this.removedFields, otherInstance.removedFields) &&
                StringUtils.equals(this.virtualIndex, otherInstance.virtualIndex);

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

    public List<TransformConfiguration> getTransforms() {
        return transforms;
    }

    @Override
    public String getSchedule() {
        return schedule;
    }

    @Override
    public Boolean getEnableScheduler() {
        return enableScheduler;
    }

    public String getPkField() {
        return pkField;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public Map<String, Object> getMapping() {
        return mapping;
    }

    public Map<String, Object> getPipeline() {
        return pipeline;
    }

    public Credentials getEsCredentials() {
        return es_credentials;
    }

    public Credentials getDsCredentials() {
        return ds_credentials;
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
     * Returns this unchanged when neither credential is set. Otherwise each credential that is
     * present is replaced by its decrypted form, and an absent one stays null.
     */
    public IngestionProperties decryptCredentials(final String secretKey) {
        if (this.es_credentials == null && this.ds_credentials == null) {
            return this;
        }
        final Credentials newEsCredential = this.es_credentials == null ? null : this.es_credentials.decryptPassword(secretKey);
        final Credentials newDsCredential = this.ds_credentials == null ? null : this.ds_credentials.decryptPassword(secretKey);
        return new IngestionProperties(this, newEsCredential, newDsCredential);
    }

    /**
     * A credential that is absent counts as available, so the result is false only when a
     * credential is present and reports itself unavailable.
     */
    @Override
    public boolean isAvailable() {
        return (es_credentials == null || es_credentials.isAvailable())
                && (ds_credentials == null || ds_credentials.isAvailable());
    }

    @Override
    public IngestionProperties encryptCredentials(String secretKey) {
        if (this.es_credentials == null && this.ds_credentials == null) {
            return this;
        }
        final Credentials newEsCredentials = this.es_credentials == null ? null : this.es_credentials.encryptPassword(secretKey);
        final Credentials newDsCredentials = this.ds_credentials == null ? null : this.ds_credentials.encryptPassword(secretKey);
        return new IngestionProperties(this, newEsCredentials, newDsCredentials);
    }

    /**
     * Each credential on this side is merged with the matching one in existingValues, which may be
     * null. When this side has no credential the result has none either, even if existingValues
     * had one.
     */
    @Override
    public IngestionProperties mergeWith(final IngestionProperties existingValues) {
        final Credentials newEsCredentials = this.es_credentials == null ? null : this.es_credentials.mergeWith(existingValues == null ? null : existingValues.es_credentials);
        final Credentials newDsCredentials = this.ds_credentials == null ? null : this.ds_credentials.mergeWith(existingValues == null ? null : existingValues.ds_credentials);
        return new IngestionProperties(this, newEsCredentials, newDsCredentials);
    }

    /**
     * An explicit mapping wins only when it is non-empty; an empty map is treated like no mapping,
     * and the mapping is then derived from the transforms.
     */
    public Map<String, Object> getEffectiveMapping() {
        if (mapping != null && !mapping.isEmpty()) {
            return mapping;
        }
        return TransformConfiguration.toMappingProperties(transforms);
    }

    /**
     * Datasource, query, target, pk_field, schedule, enable_scheduler, batch_size and description
     * are always written, as null values when unset. The other fields are left out when null, or
     * when empty in the case of the two lists.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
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
        builder.field(PK_FIELD, pkField);
        if (pipeline != null) {
            builder.field(PIPELINE, pipeline);
        }
        // isEmpty can be called directly because the constructor never leaves removedFields null.
        if (!removedFields.isEmpty()) {
            builder.field(IngestionProperties.REMOVED_FIELDS, removedFields);
        }
        if (mapping != null) {
            builder.field(MAPPING, mapping);
        }
        if (!transforms.isEmpty()) {
            builder.field(IngestionProperties.TRANSFORMS, transforms);
        }
        builder.field("schedule", schedule);
        builder.field("enable_scheduler", enableScheduler);
        if (es_credentials != null) {
            // The params are passed on so the credentials can shape their own output.
            builder.field(ES_CREDENTIALS, es_credentials, params);
        }
        if (ds_credentials != null) {
            builder.field(DS_CREDENTIALS, ds_credentials, params);
        }
        builder.field(BATCH_SIZE, batchSize);
        builder.field(DESCRIPTION, description);
        if (virtualIndex != null) {
            builder.field(VIRTUAL_INDEX, virtualIndex);
        }
        builder.endObject();
        return builder;
    }

    /**
     * The order of these writes must match the reads in readFrom exactly, or every field after the
     * first mismatch is read into the wrong place. The strategy travels as its enum name, and
     * setStrategyName turns it back into the constant.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(VERSION);
        out.writeOptionalString(datasource);
        out.writeOptionalString(query);
        out.writeOptionalString(target);
        out.writeOptionalString(strategy == null ? null : strategy.name());
        out.writeOptionalString(stagingPrefix);
        out.writeOptionalString(pkField);
        out.writeMap(mapping);
        out.writeMap(pipeline);
        // The constructor already turns a null list into an empty one; this check keeps the write
        // safe for the list being null as well.
        out.writeList(transforms == null ? Collections.emptyList() : transforms);
        out.writeOptionalString(schedule);
        out.writeOptionalBoolean(enableScheduler);
        out.writeOptionalWriteable(es_credentials);
        out.writeOptionalWriteable(ds_credentials);
        out.writeOptionalVInt(batchSize);
        out.writeOptionalString(description);
        out.writeStringCollection(removedFields == null ? Collections.emptyList() : removedFields);
        out.writeOptionalString(virtualIndex);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Keys whose value is null are skipped, leaving that builder field unset. Any unknown key
     * throws IllegalArgumentException, so the whole map is rejected. For example, {"target":
     * "idx", "strategy": "incremental"} gives target idx and strategy INCREMENTAL, because
     * setStrategyName upper-cases the name.
     */
    public static IngestionProperties.Builder fromMap(Map<String, Object> source) {
        final IngestionProperties.Builder builder = new IngestionProperties.Builder();
        source.forEach((key, value) -> {
            if (value == null) {
                return;
            }
            switch (key) {
                case IngestionProperties.DATASOURCE:
                    builder.setDatasource(ValueConverters.asString(value));
                    break;
                case IngestionProperties.QUERY:
                    builder.setQuery(ValueConverters.asString(value));
                    break;
                case IngestionProperties.TARGET:
                    builder.setTarget(ValueConverters.asString(value));
                    break;
                case IngestionProperties.STRATEGY:
                    builder.setStrategyName(ValueConverters.asString(value));
                    break;
                case IngestionProperties.STAGING_PREFIX:
                    builder.setStagingPrefix(ValueConverters.asString(value));
                    break;
                case IngestionProperties.PK_FIELD:
                    builder.setPkField(ValueConverters.asString(value));
                    break;
                case IngestionProperties.MAPPING:
                    builder.setMapping(ValueConverters.asMap(value));
                    break;
                case IngestionProperties.PIPELINE:
                    builder.setPipeline(ValueConverters.asMap(value));
                    break;
                case IngestionProperties.BATCH_SIZE:
                    builder.setBatchSize(ValueConverters.asInteger(value));
                    break;
                case IngestionProperties.TRANSFORMS:
                    // Transforms and removed fields are added to whatever the builder already
                    // holds rather than replacing it.
                    builder.addTransforms(TransformConfiguration.parseConfigurations(value));
                    break;
                case "schedule":
                    builder.setSchedule(ValueConverters.asString(value));
                    break;
                case "enable_scheduler":
                    builder.setEnableScheduler(ValueConverters.asBoolean(value));
                    break;
                case IngestionProperties.ES_CREDENTIALS:
                    builder.setEsCredentials(Credentials.fromMap(ValueConverters.asMap(value)));
                    break;
                case IngestionProperties.DS_CREDENTIALS:
                    builder.setDsCredentials(Credentials.fromMap(ValueConverters.asMap(value)));
                    break;
                case IngestionProperties.DESCRIPTION:
                    builder.setDescription(ValueConverters.asString(value));
                    break;
                case IngestionProperties.REMOVED_FIELDS:
                    builder.addRemovedFields(ValueConverters.asList(value));
                    break;
                case IngestionProperties.VIRTUAL_INDEX:
                    builder.setVirtualIndex(ValueConverters.asString(value));
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
            }
        });
        return builder;
    }

    /**
     * A version lower than or equal to VERSION is accepted. A builder is returned rather than a
     * built instance, so callers can still adjust fields before build.
     */
    public static IngestionProperties.Builder readFrom(StreamInput in) throws IOException {
        int version = in.readInt();
        if (version > VERSION) {
            throw new IOException("The ingestion properties can't be read. The version of the properties in the index is newer: " + version +
                    ". " + VERSION + " or older was expected.");
        }

        // Each read must follow the same order as the writes in writeTo.
        return new Builder()
                .setDatasource(in.readOptionalString())
                .setQuery(in.readOptionalString())
                .setTarget(in.readOptionalString())
                .setStrategyName(in.readOptionalString())
                .setStagingPrefix(in.readOptionalString())
                .setPkField(in.readOptionalString())
                .setMapping(in.readMap())
                .setPipeline(in.readMap())
                .addTransforms(in.readList(TransformConfiguration::readFrom))
                .setSchedule(in.readOptionalString())
                .setEnableScheduler(in.readOptionalBoolean())
                .setEsCredentials(in.readOptionalWriteable(Credentials::new))
                .setDsCredentials(in.readOptionalWriteable(Credentials::new))
                .setBatchSize(in.readOptionalVInt())
                .setDescription(in.readOptionalString())
                .addRemovedFields(in.readList(StreamInput::readString))
                .setVirtualIndex(in.readOptionalString());
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable and not synchronized. The two list fields grow through their add methods, while
     * every other field is replaced by its setter.
     */
    public static class Builder {
        private String datasource;
        private String query;
        private String target;
        private Strategy strategy;
        private String stagingPrefix;
        private String pkField;
        private Map<String, Object> mapping;
        private Map<String, Object> pipeline;
        private List<TransformConfiguration> transforms;
        private String schedule;
        private Boolean enableScheduler;
        private Credentials es_credentials;
        private Credentials ds_credentials;
        private Integer batchSize;
        private String description;
        private List<String> removedFields;
        private String virtualIndex;

        private Builder() {
        }

        /**
         * The lists are copied so that adding to this builder leaves the source instance
         * untouched; maps and credentials are shared.
         */
        private Builder(IngestionProperties ip) {
            this.datasource = ip.datasource;
            this.query = ip.query;
            this.target = ip.target;
            this.strategy = ip.strategy;
            this.stagingPrefix = ip.stagingPrefix;
            this.pkField = ip.pkField;
            this.mapping = ip.mapping;
            this.pipeline = ip.pipeline;
            this.transforms = ip.transforms == null ? null : new ArrayList<>(ip.transforms);
            this.schedule = ip.schedule;
            this.enableScheduler = ip.enableScheduler;
            this.es_credentials = ip.es_credentials;
            this.ds_credentials = ip.ds_credentials;
            this.batchSize = ip.batchSize;
            this.description = ip.description;
            this.removedFields = ip.removedFields == null ? null : new ArrayList<>(ip.removedFields);
            this.virtualIndex = ip.virtualIndex;
        }

        public Builder setDatasource(String datasourceId) {
            this.datasource = datasourceId;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setTarget(String targetIndex) {
            this.target = targetIndex;
            return this;
        }

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setStrategyName(String strategy) {
            // Matching ignores case: "replace" and "REPLACE" both give REPLACE. A name that
            // matches no constant makes Strategy.valueOf throw IllegalArgumentException.
            this.strategy = strategy == null ? null : Strategy.valueOf(strategy.toUpperCase());
            return this;
        }

        public Builder setStagingPrefix(String stagingPrefix) {
            this.stagingPrefix = stagingPrefix;
            return this;
        }

        public Builder setPkField(String primaryKeyField) {
            this.pkField = primaryKeyField;
            return this;
        }

        public Builder setMapping(Map<String, Object> mapping) {
            this.mapping = mapping;
            return this;
        }

        public Builder setPipeline(Map<String, Object> pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        /**
         * A null collection is ignored; otherwise the list is created on first use, and the items
         * are appended.
         */
        public Builder addTransforms(Collection<TransformConfiguration> transformList) {
            if (transformList == null) {
                return this;
            }
            if (this.transforms == null) {
                this.transforms = new ArrayList<>();
            }
            this.transforms.addAll(transformList);
            return this;
        }

        public Builder setSchedule(final String schedule) {
            this.schedule = schedule;
            return this;
        }

        public Builder setEnableScheduler(Boolean enableScheduler) {
            this.enableScheduler = enableScheduler;
            return this;
        }

        public Builder setEsCredentials(Credentials esCredentials) {
            this.es_credentials = esCredentials;
            return this;
        }

        public Builder setDsCredentials(Credentials dsCredentials) {
            this.ds_credentials = dsCredentials;
            return this;
        }

        public Builder setBatchSize(Integer batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Same rules as addTransforms: null is ignored, the list is created on first use, and
         * entries are appended.
         */
        public Builder addRemovedFields(Collection<String> removedFields) {
            if (removedFields == null) {
                return this;
            }
            if (this.removedFields == null) {
                this.removedFields = new ArrayList<>();
            }
            this.removedFields.addAll(removedFields);
            return this;
        }

        public Builder setVirtualIndex(String virtualIndex) {
            this.virtualIndex = virtualIndex;
            return this;
        }

        /**
         * The constructor copies the lists, so the builder can go on being changed or reused after
         * build.
         */
        public IngestionProperties build() {
            return new IngestionProperties(this);
        }
    }

    public enum Strategy {
        REPLACE, INCREMENTAL
    }
}
