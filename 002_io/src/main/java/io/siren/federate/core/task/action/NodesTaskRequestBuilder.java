/*
 * Fluent builder that fills in a NodesTaskRequest created in its constructor: target node ids,
 * task class, collector settings, job id and data ids. getJobIdBuilder and getOutputIdBuilder
 * return that same request, so changes made through them show up in what this builder sends.
 */
package io.siren.federate.core.task.action;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.OutputIdBuilder;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.OutputIdAware;
import io.siren.federate.core.task.CollectorSettings;
import io.siren.federate.core.task2.FederateTask;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class NodesTaskRequestBuilder extends ActionRequestBuilder<NodesTaskRequest,NodesTaskResponse> implements
        OutputIdAware<NodesTaskRequestBuilder>, JobIdAware<NodesTaskRequestBuilder> {

    public NodesTaskRequestBuilder(ElasticsearchClient client, NodesExecuteAction action) {
        super(client, action, new NodesTaskRequest());
    }

    public NodesTaskRequestBuilder setTargetNodeIds(String... nodeIds) {
        // Sets which nodes the request targets, replacing any ids given before.
        request.nodesIds(nodeIds);
        return this;
    }

    public NodesTaskRequestBuilder setTaskClass(Class<? extends FederateTask> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    public NodesTaskRequestBuilder setCollectorSettings(CollectorSettings collectorSettings) {
        request.setCollectorSettings(collectorSettings);
        return this;
    }

    @Override
    public NodesTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Varargs: calling it with no arguments stores an empty array, not null.
     */
    public NodesTaskRequestBuilder setInputDataIds(DataId... dataInputs) {
        request.setInputDataIds(dataInputs);
        return this;
    }

    @Override
    public NodesTaskRequestBuilder setOutputDataId(DataId outputDataId) {
        request.setOutputDataId(outputDataId);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        // Returns the live request, not a copy, so changes made through it reach the request this
        // builder sends.
        return super.request();
    }

    @Override
    public OutputIdBuilder<?> getOutputIdBuilder() {
        // The same live request, seen through the output id interface.
        return super.request();
    }
}
