/*
 * Status of an ingestion job: it adds an optional document count and the id of the last document
 * to the common JobStatus fields. These fields are carried through stream serialization, XContent
 * output and equality, always after the superclass fields. A status is made through
 * JobStatusBuilder, which sets fields either through typed setters or through the key-based
 * setAttribute. The builder's mutating methods and build are synchronized, so several threads can
 * update one builder; updateLastId keeps the id from the highest position reported so far.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.jobs.JobType;
import io.siren.federate.connector.search3.ValueConverters;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.jobs.JobStatus;

public class IngestionJobStatus extends JobStatus {

    /**
     * Stamped onto every builder created by newBuilder.
     */
    private static final int VERSION2 = 1;

    /**
     * A status from build() always has a count, because the builder holds it as an int that
     * defaults to 0; only a status read from a stream can have a null count.
     */
    private final Integer count;
    private final String lastId;

    public static final String COUNT_KEY = "count";
    public static final String LAST_ID_KEY = "last_id";

    private IngestionJobStatus(JobStatusBuilder builder) {
        super(builder);
        this.count = builder.count;
        this.lastId = builder.lastId;
    }

    /**
     * Reads must follow the order of writeTo: superclass fields first, then the count, then the
     * last id.
     */
    public IngestionJobStatus(StreamInput in) throws IOException {
        super(in);
        this.count = in.readOptionalVInt();
        this.lastId = in.readOptionalString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalVInt(count);
        out.writeOptionalString(lastId);
    }

    /**
     * The count and last id are left out of the output when they are null, rather than written as
     * null values.
     */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        super.toXContent(builder, params);
        if (count != null) {
            builder.field(COUNT_KEY, count);
        }
        if (lastId != null) {
            builder.field(LAST_ID_KEY, lastId);
        }
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof IngestionJobStatus)) {
            return false;
        }

        final IngestionJobStatus o = (IngestionJobStatus) other;

        // Superclass fields are compared last, after the two fields added here.
        return Objects.equals(this.count, o.count) &&
                Objects.equals(this.lastId, o.lastId) &&
                super.equals(other);
    }

    @Override
    public String toString() {
        return super.toString() + ", Count: " + count + ", LastID: " + lastId;
    }

    @Override
    public JobType getJobType() {
        return JobType.INGESTION;
    }

    public Integer getCount() {
        return count;
    }

    public String getLastId() {
        return lastId;
    }

    public JobStatusBuilder toBuilder() {
        return new JobStatusBuilder(this);
    }

    public static JobStatusBuilder newBuilder() {
        return new JobStatusBuilder();
    }

    @ThreadSafe
    public static class JobStatusBuilder extends JobStatus.JobStatusBuilder<JobStatusBuilder, IngestionJobStatus> {
        private int count;
        /**
         * Position of the document whose id is held in lastId. A builder starts at -1, so any
         * position, zero included, is accepted first.
         */
        private int position = -1;
        private String lastId;

        private JobStatusBuilder() {
            setVersion(VERSION2);
        }

        /**
         * The position is reset to -1 rather than carried over, so the first updateLastId call on
         * a copied builder replaces the last id whatever position it reports.
         */
        private JobStatusBuilder(IngestionJobStatus ingestionJobStatus) {
            super(ingestionJobStatus);
            this.count = ingestionJobStatus.count;
            this.lastId = ingestionJobStatus.lastId;
            this.position = -1;
        }

        /**
         * Handles the two keys added by this class and passes any other key to the superclass;
         * returning true tells the caller the key was recognised.
         */
        @Override
        protected synchronized boolean setAttribute(final String key, final Object value) {
            switch (key) {
                case IngestionJobStatus.COUNT_KEY:
                    count = ValueConverters.asInteger(value);
                    return true;
                case IngestionJobStatus.LAST_ID_KEY:
                    lastId = ValueConverters.asString(value);
                    return true;
                default:
                    return super.setAttribute(key, value);
            }
        }

        public synchronized JobStatusBuilder setCount(int count) {
            this.count = count;
            return self();
        }

        /**
         * Updates the last id only when the position is -1 or newer than the last one recorded.
         */
        public synchronized JobStatusBuilder updateLastId(int pos, String lastId) {
            // For example, calls with positions 3, 1 and 5 keep the id from 3, ignore 1 because 1
            // is not greater than 3, then keep the id from 5. A call with -1 sets the position
            // back to -1, so whatever position comes next replaces the id.
            if (pos == -1 || pos > position) {
                position = pos;
                this.lastId = lastId;
            }
            return self();
        }

        @Override
        protected JobStatusBuilder self() {
            return this;
        }

        @Override
        public synchronized IngestionJobStatus build() {
            return new IngestionJobStatus(this);
        }
    }
}
