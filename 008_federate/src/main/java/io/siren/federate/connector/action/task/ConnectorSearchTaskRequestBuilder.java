/*
 * Assembles a connector search task request field by field: the target node, indices, query,
 * projected fields, job id, data output and task routing. The request is then executed through the
 * given client with the given ConnectorSearchTaskAction. The setters can be called in any order,
 * and setting one again replaces its earlier value.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Fluent builder over a ConnectorSearchTaskRequest. Each setter writes straight into the wrapped
 * request and returns the builder for chaining.
 */
public class ConnectorSearchTaskRequestBuilder extends ActionRequestBuilder<ConnectorSearchTaskRequest, ConnectorSearchTaskResponse> {

    public ConnectorSearchTaskRequestBuilder(ElasticsearchClient client, ConnectorSearchTaskAction action) {
        // Starts from an empty request. Any field that no setter touches keeps the request's own
        // default.
        super(client, action, new ConnectorSearchTaskRequest());
    }

    /**
     * The connector search runs on the given node only.
     */
    public ConnectorSearchTaskRequestBuilder setConnectorNode(String nodeId) {
        request.nodesIds(nodeId);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setIndices(String... indices) {
        request.indices(indices);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setQuery(QueryBuilder query) {
        request.query(query);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setFields(ProjectField[] fields) {
        // The request stores the fields under the name projection, that is, the columns the search
        // returns.
        request.projection(fields);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setDataOutputId(DataId dataOutputId) {
        // The builder and the request use different names here: the DataId becomes the request's
        // data output.
        request.setDataOutput(dataOutputId);
        return this;
    }

    public ConnectorSearchTaskRequestBuilder setTaskSettings(TaskRouting taskSettings) {
        // The request stores the TaskRouting value under the name task settings.
        request.setTaskSettings(taskSettings);
        return this;
    }
}
