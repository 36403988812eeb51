package io.siren.federate.connector.job;

import io.siren.federate.connector.ingestion.IngestionJobStatus;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The kinds of job the connector runs. The id is the job type in REST paths, the group of a
 * scheduled job, and the top-level field of a job log document that nests the status fields.
 */
public enum JobType {

    INGESTION("ingestion") {
        @Override
        public JobStatus readStatus(final StreamInput in) throws IOException {
            return new IngestionJobStatus(in);
        }

        @Override
        public JobStatus parseStatus(final Map<String, Object> properties) {
            return (JobStatus) IngestionJobStatus.builder().applySource(properties).build();
        }
    };

    private final String id;

    JobType(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null for a null or unknown id.
     */
    public static JobType fromId(@Nullable final String id) {
        for (final JobType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the first type, in declaration order, whose id is one of the keys, or null.
     */
    public static JobType fromKeys(final Collection<String> keys) {
        for (final JobType type : values()) {
            if (keys.contains(type.id)) {
                return type;
            }
        }
        return null;
    }

    public abstract JobStatus readStatus(StreamInput in) throws IOException;

    public abstract JobStatus parseStatus(Map<String, Object> properties);

    public XContentBuilder statusToXContent(final JobStatus status, final XContentBuilder builder, final ToXContent.Params params)
            throws IOException {
        return status.toXContent(builder, params);
    }
}
