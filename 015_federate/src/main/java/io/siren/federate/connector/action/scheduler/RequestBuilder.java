/*
 * Generic base for the scheduler request builders. Each subclass passes a fresh request of its
 * type, and the setters write the job id, version and type into that request. Each setter returns
 * this cast to Builder, so chained calls keep the subclass type. The unchecked cast holds when
 * each subclass names itself as Builder, as InternalSchedulerDeleteRequest does.
 */
package io.siren.federate.connector.action.scheduler;

import io.siren.federate.connector.job.JobType;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Base of the fluent builders of the scheduler requests: fills the job of a fresh request.
 */
public abstract class RequestBuilder<Builder extends RequestBuilder<Builder, Request>, Request extends JobRequest<Request>>
        extends MasterNodeOperationRequestBuilder<Request, JobResponse, Builder> {

    protected RequestBuilder(ElasticsearchClient client, ActionType<JobResponse> action, Request request) {
        super(client, action, request);
    }

    @SuppressWarnings("unchecked")
    public final Builder setJobId(String jobId) {
        request.setJobId(jobId);
        return (Builder) this;
    }

    @SuppressWarnings("unchecked")
    public final Builder setJobVersion(Long jobVersion) {
        request.setJobVersion(jobVersion);
        return (Builder) this;
    }

    @SuppressWarnings("unchecked")
    public final Builder setJobType(JobType jobType) {
        request.setJobType(jobType);
        return (Builder) this;
    }
}
