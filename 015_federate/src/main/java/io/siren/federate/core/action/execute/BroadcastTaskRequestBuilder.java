/*
 * Fluent builder for a BroadcastTaskRequest: each setter forwards to the request created in the
 * constructor and returns the builder for chaining. The same request is also exposed through the
 * JobIdBuilder and OutputBuilder views, so shared code can set the job id or output without
 * knowing which concrete builder it holds.
 */
package io.siren.federate.core.action.execute;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.builder.OutputSettable;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class BroadcastTaskRequestBuilder
        extends BroadcastOperationRequestBuilder<BroadcastTaskRequest, BroadcastTaskResponse, BroadcastTaskRequestBuilder>
        implements OutputSettable<BroadcastTaskRequestBuilder>, JobIdSettable<BroadcastTaskRequestBuilder> {

    public BroadcastTaskRequestBuilder(ElasticsearchClient client, BroadcastTaskType action) {
        // The request starts with no indices, because the varargs constructor receives an empty
        // array.
        super(client, action, new BroadcastTaskRequest());
    }

    public BroadcastTaskRequestBuilder setTaskClass(Class<? extends FederateTask> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    public BroadcastTaskRequestBuilder setTaskSettings(TaskSettings taskSettings) {
        request.setTaskSettings(taskSettings);
        return this;
    }

    @Override
    public BroadcastTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Varargs: a call with no arguments stores an empty array, which is written as a present but
     * empty array rather than as absent.
     */
    public BroadcastTaskRequestBuilder setInputs(DataId... inputDataIds) {
        request.setInputs(inputDataIds);
        return this;
    }

    @Override
    public BroadcastTaskRequestBuilder setOutputDataId(DataId outputDataId) {
        request.setOutputDataId(outputDataId);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // Returns the request this builder will send, so a job id set through this view ends up in
        // the outgoing request.
        return (JobIdBuilder) super.request();
    }

    @Override
    public OutputBuilder getOutputBuilder() {
        // Same request object as above; setting the output here is the same as calling
        // setOutputDataId on the builder.
        return (OutputBuilder) super.request();
    }
}
