/*
 * Lists the kinds of connector job; each constant names the top-level key its status occupies in a
 * log document and knows how to read that status from a stream, parse it from a map, and write it
 * as XContent. A static lookup maps source keys to types and fails class initialization when two
 * constants share a key. Lookups come in three forms: strict, one that turns blank keys into null,
 * and one that scans a set of document keys.
 */
package io.siren.federate.connector.jobs;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.ingestion.IngestionJobStatus;

public enum JobType {

    INGESTION("ingestion") {
        @Override
        public JobStatus readStatus(StreamInput in) throws IOException {
            return new IngestionJobStatus(in);
        }

        @Override
        public JobStatus parseStatus(Map<String, Object> properties) {
            return IngestionJobStatus.newBuilder().fromProperties(properties).build();
        }

        @Override
        public XContentBuilder writeStatus(JobStatus status, XContentBuilder builder, ToXContent.Params params)
            throws IOException {
            return status.toXContent(builder, params);
        }
    };

    private final String sourceKey;

    private static final Map<String, JobType> byKey;

    static {
        Map<String, JobType> m = new HashMap<>();
        for (JobType type: getValues()) {
            // putIfAbsent returns the earlier type when a key repeats, which aborts
            // initialization, so fromSourceKey is never ambiguous.
            if(m.putIfAbsent(type.sourceKey, type) != null) {
                throw new RuntimeException("Job types must have an unique ID: " + type.sourceKey);
            }
        }
        byKey = Collections.unmodifiableMap(m);
    }

    public static JobType[] getValues() {
        return values().clone();
    }
    public static JobType fromName(String name) {
        return Enum.valueOf(JobType.class, name);
    }
    JobType(String id) {
        this.sourceKey = id;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public abstract XContentBuilder writeStatus(JobStatus status, XContentBuilder builder, ToXContent.Params params)
        throws IOException;

    public abstract JobStatus parseStatus(final Map<String, Object> properties);

    public abstract JobStatus readStatus(StreamInput in) throws IOException;

    /**
     * Blank and unknown keys both throw IllegalArgumentException, so the result is never null.
     */
    public static JobType fromSourceKey(@Nonnull String sourceKey) {

        if (StringUtils.isBlank(sourceKey)) {
            throw new IllegalArgumentException("sourceKey should not be blank!") ;
        }
        JobType jobType = byKey.get(sourceKey);
        if (jobType == null) {
            throw new IllegalArgumentException("JobType not found for source key: " + sourceKey);
        }

        return jobType;
    }

    public static JobType fromNullableSourceKey(String sourceKey) {
        // Only a blank key maps to null; an unknown non-blank key still throws.
        return StringUtils.isBlank(sourceKey) ? null : fromSourceKey(sourceKey);
    }

    /**
     * Returns the first type, in declaration order, whose key is present; null for a null or empty
     * set or when no key matches.
     */
    public static JobType fromSourceKeys(Set<String> sourceKeys) {
        if (sourceKeys == null || sourceKeys.isEmpty()) {
            return null;
        }

        for (JobType type: getValues()) {
            if (sourceKeys.contains(type.sourceKey)) {
                return type;
            }
        }

        return null;
    }
}
