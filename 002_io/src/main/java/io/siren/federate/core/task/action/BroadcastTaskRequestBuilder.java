/*
 * Fluent builder that fills in a BroadcastTaskRequest created in its constructor: task class,
 * collector settings, job id and data ids. getJobIdBuilder and getOutputIdBuilder return that same
 * request, so changes made through them show up in what this builder sends.
 */
package io.siren.federate.core.task.action;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.OutputIdBuilder;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.OutputIdAware;
import io.siren.federate.core.task.CollectorSettings;
import io.siren.federate.core.task2.FederateTask;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class BroadcastTaskRequestBuilder extends BroadcastOperationRequestBuilder<BroadcastTaskRequest, BroadcastTaskResponse, BroadcastTaskRequestBuilder> implements
        OutputIdAware<BroadcastTaskRequestBuilder>, JobIdAware<BroadcastTaskRequestBuilder> {

    public BroadcastTaskRequestBuilder(ElasticsearchClient client, BroadcastExecuteAction action) {
        super(client, action, new BroadcastTaskRequest());
    }

    public BroadcastTaskRequestBuilder setTaskClass(Class<? extends FederateTask> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    public BroadcastTaskRequestBuilder setCollectorSettings(CollectorSettings collectorSettings) {
        request.setCollectorSettings(collectorSettings);
        return this;
    }

    @Override
    public BroadcastTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Varargs: calling it with no arguments stores an empty array, not null.
     */
    public BroadcastTaskRequestBuilder setInputDataIds(DataId... inputDataIds) {
        request.setInputDataIds(inputDataIds);
        return this;
    }

    @Override
    public BroadcastTaskRequestBuilder setOutputDataId(DataId outputDataId) {
        request.setOutputDataId(outputDataId);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        return super.request();
    }

    @Override
    public OutputIdBuilder<?> getOutputIdBuilder() {
        // The same live request, seen through the output id interface.
        return super.request();
    }
}
