/*
 * Holds the result of an ingestion search: the total hit count and documents kept by the parent,
 * plus two maps keyed by ingestion id that give the running job and the last job for each
 * ingestion. Documents go over the wire as their IngestionProperties, and their id reaches
 * readDocument separately. Both maps follow the parent's data in the stream, running jobs first,
 * so the stream constructor must read them in the order writeTo writes them. When rendered, each
 * document's content is followed by its "_run" and "_last" job objects, when they are present.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionProperties;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;

public class IngestionSearchResponse extends ConfigSearchResponse<IngestionDocument> {

    /**
     * Empty, never null, when no job data was supplied, because the constructor replaces null with
     * an empty map.
     */
    private final Map<String, JobStatus> runningJobs;
    private final Map<String, IngestionJobStatus> lastJobStatus;

    public IngestionSearchResponse(StreamInput in) throws IOException {
        super(in);
        runningJobs = in.readMap(StreamInput::readString, i -> i.readOptionalWriteable(IngestionJobStatus::new));
        lastJobStatus = in.readMap(StreamInput::readString, i -> i.readOptionalWriteable(IngestionJobStatus::new));
    }


    public IngestionSearchResponse(final int totalHits, @Nullable final Map<String, IngestionDocument> documents,
                                   @Nullable final Map<String, JobStatus> runningJobs,
                                   @Nullable final Map<String, IngestionJobStatus> lastJobStatus) {
        super(totalHits, documents);
        this.runningJobs = runningJobs == null ? Collections.emptyMap() : runningJobs;
        this.lastJobStatus = lastJobStatus == null ? Collections.emptyMap() : lastJobStatus;
    }

    @Override
    protected IngestionDocument readDocument(String id, StreamInput in) throws IOException {
        IngestionProperties ingestionProperties = IngestionProperties.readFrom(in).build();
        return new IngestionDocument(id, ingestionProperties);
    }

    @Override
    protected void writeDocument(IngestionDocument document, StreamOutput out) throws IOException {
        document.getProperties().writeTo(out);
    }

    private void writeJobStatus(final JobStatus jobStatus,
                                final String fieldName, final XContentBuilder builder, final ToXContent.Params recordParams) throws IOException {
        // An ingestion with no entry in the map gets no field at all rather than a null one.
        if (jobStatus == null) {
            return;
        }
        builder.field(fieldName);
        builder.startObject();
        jobStatus.toXContent(builder, recordParams);
        builder.endObject();
    }

    @Override
    protected void writeDocumentContent(final IngestionDocument ingestion, final XContentBuilder builder,
        final ToXContent.Params recordParams) throws IOException {
        super.writeDocumentContent(ingestion, builder, recordParams);
        // Lookups use the document id. For example, an ingestion "orders" with an entry under
        // "orders" gets "_run": {...} after the content written by the parent.
        writeJobStatus(runningJobs.get(ingestion.getId()), "_run", builder, recordParams);
        writeJobStatus(lastJobStatus.get(ingestion.getId()), "_last", builder, recordParams);
    }

    @Override
    public void writeTo(StreamOutput output) throws IOException {
        super.writeTo(output);
        // Null values are accepted here because each entry is written as an optional writeable.
        output.writeMap(runningJobs, StreamOutput::writeString, StreamOutput::writeOptionalWriteable);
        output.writeMap(lastJobStatus, StreamOutput::writeString, StreamOutput::writeOptionalWriteable);
    }

    @Override
    public final boolean equals(final Object other){
        if (!(other instanceof IngestionSearchResponse)) {
            return false;
        }
        IngestionSearchResponse o = (IngestionSearchResponse) other;
        // Compares the parent's hit count and documents directly, plus both job maps.
        return Objects.equals(getTotalHits(),o.getTotalHits())
                && Objects.equals(getDocuments(), o.getDocuments())
                && Objects.equals(runningJobs, o.runningJobs)
                && Objects.equals(lastJobStatus, o.lastJobStatus);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getTotalHits(), getDocuments(), runningJobs, lastJobStatus);
    }
}
