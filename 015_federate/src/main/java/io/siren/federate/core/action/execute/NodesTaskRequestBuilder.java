/*
 * Fluent builder for a NodesTaskRequest: each setter forwards to the request created in the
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

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class NodesTaskRequestBuilder extends ActionRequestBuilder<NodesTaskRequest, NodesTaskResponse<?>>
        implements OutputSettable<NodesTaskRequestBuilder>, JobIdSettable<NodesTaskRequestBuilder> {

    public NodesTaskRequestBuilder(ElasticsearchClient client, NodesTaskType action) {
        // The request starts with no target node ids, because the varargs constructor receives an
        // empty array; setNodeIds replaces them.
        super(client, action, new NodesTaskRequest());
    }

    public NodesTaskRequestBuilder setNodeIds(String... targetNodeIds) {
        this.request.nodesIds(targetNodeIds);
        return this;
    }

    public NodesTaskRequestBuilder setTaskClass(Class<? extends FederateTask> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    public NodesTaskRequestBuilder setTaskSettings(TaskSettings taskSettings) {
        request.setTaskSettings(taskSettings);
        return this;
    }

    @Override
    public NodesTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * A call with no arguments stores an empty array, which is written as present but empty rather
     * than as absent.
     */
    public NodesTaskRequestBuilder setInputs(DataId... dataInputs) {
        request.setInputs(dataInputs);
        return this;
    }

    @Override
    public NodesTaskRequestBuilder setOutputDataId(DataId outputDataId) {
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
        return (OutputBuilder) super.request();
    }
}
