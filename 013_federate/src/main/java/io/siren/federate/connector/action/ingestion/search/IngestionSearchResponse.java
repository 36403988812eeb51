/*
 * Adds two maps to the generic config search response, both keyed by ingestion document id:
 * running job statuses and last logged job statuses. On the stream, the superclass part comes
 * first, its documents handled by readDocument and writeDocument. The running-jobs map follows,
 * then the last-status map, and the StreamInput constructor must read them in that order. When
 * rendering, writeDocumentContent appends a job object to a hit only when a map has an entry for
 * that hit's id.
 */
package io.siren.federate.connector.action.ingestion.search;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionJobStatus;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A page of ingestion configurations. When the status was asked for, each hit also carries the
 * running job of the ingestion under "_run" and its last logged job under "_last".
 */
public class IngestionSearchResponse extends ConfigSearchResponse<IngestionDocument> {

    private final Map<String, JobStatus> runningJobs;
    private final Map<String, IngestionJobStatus> lastJobStatus;

    public IngestionSearchResponse(final StreamInput in) throws IOException {
        super(in);
        // Each value is decoded with the INGESTION job type's status reader, the counterpart of
        // writeWriteable in writeTo.
        this.runningJobs = in.readMap(i -> JobType.INGESTION.readStatus(i));
        this.lastJobStatus = in.readMap(IngestionJobStatus::new);
    }

    /**
     * Null maps are taken as empty.
     */
    public IngestionSearchResponse(final int totalHits, @Nullable final Map<String, IngestionDocument> documents,
                                   @Nullable final Map<String, JobStatus> runningJobs,
                                   @Nullable final Map<String, IngestionJobStatus> lastJobStatus) {
        super(totalHits, documents);
        // The empty default lets writeTo and writeDocumentContent use both maps without null
        // checks. A non-null map is kept as passed, not copied.
        this.runningJobs = runningJobs == null ? Collections.emptyMap() : runningJobs;
        this.lastJobStatus = lastJobStatus == null ? Collections.emptyMap() : lastJobStatus;
    }

    @Override
    protected IngestionDocument readDocument(final String id, final StreamInput in) throws IOException {
        // Only the properties travel on the stream; the id is supplied by the superclass read.
        return new IngestionDocument(id, IngestionProperties.readFrom(in).build());
    }

    @Override
    protected void writeDocument(final IngestionDocument document, final StreamOutput out) throws IOException {
        // Writes only the properties, not the id, as the counterpart of readDocument.
        document.getProperties().writeTo(out);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeMap(runningJobs, StreamOutput::writeWriteable);
        out.writeMap(lastJobStatus, StreamOutput::writeWriteable);
    }

    /**
     * The job fields follow the "_source" of the hit.
     */
    @Override
    protected void writeDocumentContent(final IngestionDocument document, final XContentBuilder builder,
                                        final ToXContent.Params params) throws IOException {
        super.writeDocumentContent(document, builder, params);
        // A missing entry gives null, which writeJobStatus skips. With a running job only for "a",
        // hit "a" gets "_run" and hit "b" gets no "_run" field.
        writeJobStatus(runningJobs.get(document.getId()), "_run", builder, params);
        writeJobStatus(lastJobStatus.get(document.getId()), "_last", builder, params);
    }

    private static void writeJobStatus(@Nullable final JobStatus jobStatus, final String fieldName,
                                       final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        if (jobStatus == null) {
            return;
        }
        // The status's own fields are wrapped in an object named by fieldName.
        builder.startObject(fieldName);
        jobStatus.toXContent(builder, params);
        builder.endObject();
    }
}
