/*
 * Holds the status of an ingestion job: the base JobStatus fields plus a row count and the id of
 * the last document flushed. Both are optional on the wire and omitted from XContent when null.
 * The builder may be updated concurrently by flush threads, so its setters are synchronized.
 * setLastId keeps only the id with the highest position, so flushes that finish out of order
 * cannot roll it back.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.jobs.JobStatus;
import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.util.Values;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

@SuppressWarnings("WeakerAccess")
public class IngestionJobStatus extends JobStatus {

    /**
     * Passed to setVersion by the default builder.
     */
    private static final int DEFAULT_COUNT = 1;

    private final Integer count;

    private final String lastId;

    public static final String COUNT_FIELD = "count";

    public static final String LAST_ID_FIELD = "last_id";

    /**
     * Copies the builder's values; the count is always set here, since the builder field is a
     * primitive int.
     */
    private IngestionJobStatus(final Builder builder) {
        super(builder);
        this.count = builder.count;
        this.lastId = builder.lastId;
    }

    public IngestionJobStatus(final StreamInput in) throws IOException {
        super(in);
        // Read in the same order writeTo writes them, after the base fields.
        count = in.readOptionalVInt();
        lastId = in.readOptionalString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalVInt(count);
        out.writeOptionalString(lastId);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
        throws IOException {
        super.toXContent(builder, params);
        // Null fields are left out of the output.
        if (count != null) builder.field(COUNT_FIELD, count);
        if (lastId != null) builder.field(LAST_ID_FIELD, lastId);
        return builder;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof IngestionJobStatus)) {
            return false;
        }
        IngestionJobStatus o = (IngestionJobStatus) other;
        // Compares count and last id, then the base fields.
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

    public static Builder builder() {
        return new Builder();
    }

    @ThreadSafe
    public static class Builder extends JobStatus.Builder<Builder, IngestionJobStatus> {

        /**
         * Primitive, so it starts at 0 until set.
         */
        private int count;

        /**
         * Position of the ID reference. (Used to manage asynchronous ID references.)
         */
        private int position = -1;

        /**
         * Last ID reference.
         */
        private String lastId;

        private Builder() {
            setVersion(DEFAULT_COUNT);
        }

        /**
         * The position is reset to -1, so the first setLastId call with any position 0 or more
         * replaces the copied last id.
         */
        private Builder(final IngestionJobStatus ingestionJobStatus) {
            super(ingestionJobStatus);
            this.count = ingestionJobStatus.count;
            this.lastId = ingestionJobStatus.lastId;
            this.position = -1;
        }

        @Override
        protected synchronized boolean applyField(final String key, final Object value) {
            switch (key) {
                case COUNT_FIELD:
                    count = Values.asInteger(value);
                    return true;
                case LAST_ID_FIELD:
                    lastId = Values.asString(value);
                    return true;
                default:
                    return super.applyField(key, value);
            }
        }

        public synchronized Builder setCount(final int count) {
            this.count = count;
            return self();
        }

        /**
         * The last-id must be managed in an asynchronous way.
         *
         * @param pos position of the ID reference. (Used to manage asynchronous ID references.)
         * @param lastId last ID reference.
         * @return this builder
         */
        public synchronized Builder setLastId(final int pos, final String lastId) {
            // Do not overwrite with an older value
            if (pos == -1 || pos > position) {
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
