/*
 * Wraps a job status as a stored config document and writes it nested under its job type's source
 * key, as { source key: { version, id, ... } }.
 */
package io.siren.federate.connector.jobs;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.config.AbstractConfigDocument;

public class JobStatusDocument extends AbstractConfigDocument<JobStatusDocument, JobStatus2>{

    public JobStatusDocument(String id, JobStatus2 jobStatus) {
        super(id, jobStatus);
    }


    @Override
    protected JobStatusDocument self() {
        return this;
    }

    @Override
    protected JobStatusDocument create(String id, JobStatus2 status) {
        return new JobStatusDocument(id, status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();

        JobStatus2 jobStatus = getProperties();

        // The status writes only bare fields, so this method opens the object that holds them.
        builder.field(jobStatus.getJobType().getSourceKey());
        builder.startObject();
        jobStatus.toXContent(builder, params);
        builder.endObject();

        builder.endObject();
        return builder;
    }
}
