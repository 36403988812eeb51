/*
 * Returns a page of ingestions from a search plus two maps keyed by ingestion id, one of currently
 * running jobs and one of the last recorded job status. When each ingestion is rendered,
 * buildXContent adds "_run" and "_last" objects only if the matching map has an entry for that id.
 * On the wire each ingestion is written as its properties alone, and the two maps follow the
 * superclass data. As a result, ingestions read back carry no version.
 */
package io.siren.federate.connector.ingestion.search;

import io.siren.federate.connector.search.AbstractSearchResponse;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.job.JobStatus;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Response for a search request on the ingestion index.
 */
public class SearchIngestionResponse extends AbstractSearchResponse<DecryptedIngestion> {

    /**
     * Both maps are null after the no-arg constructor until readFrom runs. The full constructor
     * always sets them to non-null values.
     */
    private Map<String, JobStatus> runningJobs;
    private Map<String, IngestionJobStatus> lastJobStatus;

    public SearchIngestionResponse() {
    }

    public SearchIngestionResponse(int totalHits,
                                   @Nullable Map<String, DecryptedIngestion> records,
                                   @Nullable Map<String, JobStatus> runningJobs,
                                   @Nullable Map<String, IngestionJobStatus> lastJobStatus) {
        super(totalHits, records);
        // A null argument becomes an empty map, so the get lookups in buildXContent and writeMap
        // in writeTo never see a null map.
        this.runningJobs = runningJobs == null ? Collections.emptyMap() : runningJobs;
        this.lastJobStatus = lastJobStatus == null ? Collections.emptyMap() : lastJobStatus;
    }

    @Override
    protected DecryptedIngestion readDocument(String id, StreamInput in) throws IOException {
        // Only the properties are on the wire for each document, so the version is rebuilt as null
        // while the id is supplied by the caller.
        IngestionProperties ingestionProperties = IngestionProperties.builder(in).build();
        return new DecryptedIngestion(id, ingestionProperties, null);
    }

    @Override
    protected void writeDocument(DecryptedIngestion document, StreamOutput out) throws IOException {
        // The id and version are not written here, so the version does not survive a round trip.
        document.getProperties().writeTo(out);
    }

    /**
     * Writes a job status into a builder.
     *
     * @param jobStatus the job status
     * @param fieldName the name for storing it as a field
     * @param builder the builder receiving the job status's value
     * @param recordParams the parameters for the serialization
     * @throws IOException if the serialization fails
     */
    private void writeJobStatus(JobStatus jobStatus, String fieldName, XContentBuilder builder, ToXContent.Params recordParams) throws IOException {
        // When the map has no entry for an ingestion, the field is left out entirely rather than
        // written as null.
        if (jobStatus == null) {
            return;
        }
        // The field name, the object start and the status content must come in this order to form
        // "name": {...}.
        builder.field(fieldName);
        builder.startObject();
        jobStatus.toXContent(builder, recordParams);
        builder.endObject();
    }

    @Override
    protected void buildXContent(DecryptedIngestion ingestion, XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.buildXContent(ingestion, builder, params);
        // Both lookups use the ingestion id, so the maps must be keyed by ingestion id for the
        // status to appear.
        writeJobStatus(runningJobs.get(ingestion.getId()), "_run", builder, params);
        writeJobStatus(lastJobStatus.get(ingestion.getId()), "_last", builder, params);
    }

    @Override
    public void readFrom(StreamInput input) throws IOException {
        super.readFrom(input);
        // Each map is read as string keys with optional values built by IngestionJobStatus's
        // stream constructor, in the same order writeTo writes them.
        runningJobs = input.readMap(StreamInput::readString, in -> in.readOptionalWriteable(IngestionJobStatus::new));
        lastJobStatus = input.readMap(StreamInput::readString, in -> in.readOptionalWriteable(IngestionJobStatus::new));
    }

    @Override
    public void writeTo(StreamOutput output) throws IOException {
        super.writeTo(output);
        // writeOptionalWriteable writes a presence flag before each value, so null entries survive
        // the round trip.
        output.writeMap(runningJobs, StreamOutput::writeString, StreamOutput::writeOptionalWriteable);
        output.writeMap(lastJobStatus, StreamOutput::writeString, StreamOutput::writeOptionalWriteable);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SearchIngestionResponse)) {
            return false;
        }
        SearchIngestionResponse o = (SearchIngestionResponse) other;
        // Both job maps count toward equality, so two pages with the same hits but different job
        // status are not equal.
        return Objects.equals(getTotalHits(), o.getTotalHits())
                && Objects.equals(getIngestions(), o.getIngestions())
                && Objects.equals(runningJobs, o.runningJobs)
                && Objects.equals(lastJobStatus, o.lastJobStatus);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getTotalHits(), getIngestions(), runningJobs, lastJobStatus);
    }
}
