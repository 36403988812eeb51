package io.siren.federate.connector.action.job.searchjoblog;

import io.siren.federate.connector.action.configdocument.search.ConfigDocumentSearchResponse;
import io.siren.federate.connector.document.JobDocument;
import io.siren.federate.connector.job.JobLogDocument;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * Search result whose documents are job log entries keyed by id.
 */
public class SearchJobLogResponse extends ConfigDocumentSearchResponse {
    public SearchJobLogResponse(final StreamInput in) throws IOException {
        super(in);
    }

    public SearchJobLogResponse(final int totalHits, @Nullable final Map jobLogs) {
        super(totalHits, jobLogs);
    }

    @Override
    protected JobLogDocument readDocument(final String id, final StreamInput in) throws IOException {
        // Each entry starts with its type id, which selects the decoder for the status that
        // follows. writeDocument writes them in this same order.
        final String jobTypeString = in.readString();
        JobType jobType = JobType.fromId(jobTypeString);
        // An unknown type id fails the read, because the status bytes after it cannot be decoded.
        if (jobType == null) {
            throw new IOException("Unknown job log type: " + jobTypeString);
        }
        return new JobLogDocument(id, jobType.readStatus(in));
    }

    protected void writeDocument(final JobLogDocument document, final StreamOutput out) throws IOException {
        // The content is cast to JobStatus, so every document placed in this response must hold
        // one.
        final JobStatus status = (JobStatus) document.getContent();
        out.writeString(status.getJobType().getId());
        status.writeTo(out);
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SearchJobLogResponse)) {
            return false;
        }

        final SearchJobLogResponse o = (SearchJobLogResponse) other;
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
    protected void writeDocument(final JobDocument document, final StreamOutput out) throws IOException {
        writeDocument((JobLogDocument) document, out);
    }
}
