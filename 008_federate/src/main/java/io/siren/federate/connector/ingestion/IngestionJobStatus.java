/*
 * Records how far an ingestion job has got, as a row count and the last id read, on top of the
 * common job fields kept by AbstractJobStatus. A status travels three ways: as transport bytes
 * through the StreamInput constructor and writeTo, as XContent through toXContent, and through the
 * Builder, whose setField maps parsed keys onto fields. The Builder's mutators and build are
 * synchronized, so several threads can update the count and lastId before build takes a snapshot.
 * toBuilder starts a new builder from an existing status.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.job.AbstractJobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Snapshot of an ongoing or completed ingestion job.
 */
public class IngestionJobStatus extends AbstractJobStatus {

    /**
     * Version stamped on builders created through builder().
     */
    private static final int VERSION = 1;

    public static final String COUNT_FIELD = "count";
    public static final String LAST_ID_FIELD = "last_id";

    /**
     * Null only when read from a stream that carried no count. The Builder holds an int, so a
     * status it builds always has one, 0 by default.
     */
    private final Integer count;
    private final String lastId;

    private IngestionJobStatus(Builder builder) {
        super(builder);
        this.count = builder.count;
        this.lastId = builder.lastId;
    }

    public IngestionJobStatus(final StreamInput in) throws IOException {
        super(in);
        // Reads must follow writeTo's order exactly: parent fields, then the optional count, then
        // the optional last id.
        this.count = in.readOptionalVInt();
        this.lastId = in.readOptionalString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalVInt(count);
        out.writeOptionalString(lastId);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException{
        super.toXContent(builder, params);

        // Null fields are left out of the output rather than written as null.
        if (count != null) {
            builder.field(COUNT_FIELD, count);
        }

        if (lastId != null) {
            builder.field(LAST_ID_FIELD, lastId);
        }

        return builder;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof IngestionJobStatus)) {
            return false;
        }
        IngestionJobStatus o = (IngestionJobStatus) other;
        // super.equals gets the original argument, so the parent compares its own fields.
        return Objects.equals(count, o.count) && Objects.equals(lastId, o.lastId) && super.equals(other);
    }

    @Override
    public String toString() {
        return super.toString() + ", Count: " + count + ", LastID: " + lastId;
    }

    @Override
    public JobType getType() {
        return JobType.INGESTION;
    }

    public Integer getCount() {
        return count;
    }

    public String getLastId() {
        return lastId;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Create a Builder.
     * @return new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for IngestionJobStatus.
     */
    @ThreadSafe
    public static class Builder extends AbstractJobStatus.JobStatusBuilder<Builder, IngestionJobStatus> {

        private int count;
        // Position of the ID corresponding to the highest database record read.
        private int position;
        // Last ID successfully read.
        private String lastId;

        private Builder() {
            withVersion(VERSION);
            this.position = -1;
        }

        private Builder(final IngestionJobStatus ingestionJobStatus) {
            super(ingestionJobStatus);
            this.count = ingestionJobStatus.count;
            this.lastId = ingestionJobStatus.lastId;
            // The position is not part of a status, so a builder copied from one starts over and
            // the first reported position is accepted.
            this.position = -1;
        }

        @Override
        protected synchronized boolean setField(String key, Object value) {
            switch (key) {
                case COUNT_FIELD:
                    count = PropertyConverter.asInt(value);
                    return true;
                case LAST_ID_FIELD:
                    lastId = PropertyConverter.asString(value);
                    return true;
                default:
                    return super.setField(key, value);
            }
        }

        /**
         * Replaces the count rather than adding to it.
         */
        public synchronized Builder count(int count) {
            this.count = count;
            return self();
        }

        public synchronized Builder updateLastId(final int pos, final String lastId) {
            // Only a higher position replaces lastId, while -1 always replaces it and resets the
            // position. E.g. at position 3, pos 2 is ignored and pos 5 is kept. In a fresh builder
            // pos 0 is accepted.
            if (pos == -1 || pos > this.position) {
                this.position = pos;
                this.lastId = lastId;
            }
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public synchronized IngestionJobStatus build() {
            return new IngestionJobStatus(this);
        }
    }
}
