/*
 * Result of a job log search: a total hit count plus job status documents keyed by id, with the
 * count and the map serialized by ConfigSearchResponse. Only the encoding of each document is
 * defined here, through the paired writeDocument and readDocument. Both must keep the same layout,
 * type id then status, or streamed responses cannot be decoded.
 */
package io.siren.federate.connector.action.job.searchjoblog;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;
import io.siren.federate.connector.configdocument.ConfigDocumentApi;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobStatusResponse;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class SearchJobLogResponse extends ConfigSearchResponse {
    public SearchJobLogResponse(final StreamInput in) throws IOException {
        super(in);
    }

    /**
     * The raw map is passed on unchecked. Its values must be JobStatusResponse instances, because
     * writeDocument casts each document to that type.
     */
    public SearchJobLogResponse(final int totalHits, @Nullable final Map jobLogs) {
        super(totalHits, jobLogs);
    }

    @Override
    protected JobStatusResponse readDocument(final String id, final StreamInput in) throws IOException {
        final String jobTypeString = in.readString();
        JobType jobType = JobType.fromId(jobTypeString);
        // An unknown type id stops reading with an IOException, since no decoder can be chosen for
        // the status bytes that follow.
        if (jobType == null) {
            throw new IOException("Unknown job log type: " + jobTypeString);
        }
        // The id comes from the base class; only the status body is decoded here.
        return new JobStatusResponse(id, jobType.readStatus(in));
    }

    protected void writeDocument(final JobStatusResponse document, final StreamOutput out) throws IOException {
        // The type id goes first, so that readDocument can pick the decoder of the status.
        final JobStatus status = document.getProperties();
        out.writeString(status.getType().getId());
        status.writeTo(out);
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SearchJobLogResponse)) {
            return false;
        }

        final SearchJobLogResponse o = (SearchJobLogResponse) other;
        // Equality uses only the hit count and the documents.
        return getTotalHits() == o.getTotalHits()
                && Objects.equals(getDocuments(), o.getDocuments());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                getTotalHits(),
                getDocuments());
    }

    // Every document of this response is a job log document.
    @Override
    protected void writeDocument(final ConfigDocumentApi document, final StreamOutput out) throws IOException {
        // A document of any other type fails here with a ClassCastException.
        writeDocument((JobStatusResponse) document, out);
    }
}
