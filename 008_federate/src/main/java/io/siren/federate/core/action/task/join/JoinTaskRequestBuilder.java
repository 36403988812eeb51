/*
 * Fluent builder for a join request sent through JoinTaskAction. It starts from a JoinRequest
 * created with no node ids, and each setter forwards to the matching request method. Nothing is
 * checked here; missing parts only show up when the request's validate runs.
 */
package io.siren.federate.core.action.task.join;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.task.Task2;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

/**
 * Builds a {@link JoinRequest}; every setter writes into the request and returns the builder.
 */
public class JoinTaskRequestBuilder extends ActionRequestBuilder<JoinRequest, JoinResponse> {

    public JoinTaskRequestBuilder(ElasticsearchClient client) {
        super(client, JoinTaskAction.INSTANCE, new JoinRequest());
    }

    public JoinTaskRequestBuilder setTaskClass(Class<? extends Task2> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    /**
     * The nodes the join runs on.
     */
    public JoinTaskRequestBuilder setNodeIds(String[] nodeIds) {
        // The node ids must be given here, because the constructor creates the request without
        // any.
        request.nodesIds(nodeIds);
        return this;
    }

    public JoinTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public JoinTaskRequestBuilder setLeftDataId(DataId left) {
        request.setLeft(left);
        return this;
    }

    public JoinTaskRequestBuilder setRightDataId(DataId right) {
        request.setRight(right);
        return this;
    }

    /**
     * Despite its name, this sets the join's output, not one of its inputs.
     */
    public JoinTaskRequestBuilder setDataId(DataId output) {
        request.setDataOutput(output);
        return this;
    }

    public JoinTaskRequestBuilder setJoinCondition(JoinCondition condition) {
        request.setCondition(condition);
        return this;
    }

    public JoinTaskRequestBuilder setProjectionMapping(int[] projectionMapping) {
        request.setProjectionMapping(projectionMapping);
        return this;
    }

    public JoinTaskRequestBuilder setSettings(TaskRouting settings) {
        request.setTaskSettings(settings);
        return this;
    }

    /**
     * Time allowed for the task itself, which the request passes on to the task. It is separate
     * from setTimeout, which sets the timeout of the request through request.timeout.
     */
    public JoinTaskRequestBuilder setTaskTimeout(Long taskTimeout) {
        request.setTaskTimeout(taskTimeout);
        return this;
    }

    public JoinTaskRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);
        return this;
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
