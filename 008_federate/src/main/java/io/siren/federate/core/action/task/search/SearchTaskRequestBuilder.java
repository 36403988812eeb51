/*
 * Collects what a search task needs (the task class, target indices, query, fields, routing, job
 * and output identifiers, timeout and locks) into one SearchTaskRequest, which the constructor
 * creates and SearchTaskAction executes. Each setter passes its argument straight to that request
 * and returns the builder for chaining.
 */
package io.siren.federate.core.action.task.search;

import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.Task2;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Builds a {@link SearchTaskRequest}; every setter writes into the request and returns the builder.
 */
public class SearchTaskRequestBuilder extends ActionRequestBuilder<SearchTaskRequest, SearchTaskResponse> {

    public SearchTaskRequestBuilder(ElasticsearchClient client) {
        // Each builder owns one fresh request bound to SearchTaskAction.INSTANCE, and the setters
        // change that request in place, so reusing a builder carries earlier values into the next
        // request.
        super(client, SearchTaskAction.INSTANCE, new SearchTaskRequest());
    }

    public SearchTaskRequestBuilder setTaskClass(Class<? extends Task2> taskClass) {
        request.setTaskClass(taskClass);
        return this;
    }

    public SearchTaskRequestBuilder setIndices(String... indices) {
        request.indices(indices);
        return this;
    }

    public SearchTaskRequestBuilder setIndicesOptions(IndicesOptions indicesOptions) {
        request.indicesOptions(indicesOptions);
        return this;
    }

    public SearchTaskRequestBuilder setQuery(QueryBuilder query) {
        request.setQuery(query);
        return this;
    }

    public SearchTaskRequestBuilder setRuntimeMappings(Map<String, Object> runtimeMappings) {
        request.setRuntimeMappings(runtimeMappings);
        return this;
    }

    public SearchTaskRequestBuilder setFields(ProjectField[] fields) {
        request.setFields(fields);
        return this;
    }

    public SearchTaskRequestBuilder setSettings(TaskRouting settings) {
        // The TaskRouting argument is stored as the request's task settings.
        request.setTaskSettings(settings);
        return this;
    }

    public SearchTaskRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public SearchTaskRequestBuilder setDataId(DataId dataId) {
        // The data id becomes the request's data output.
        request.setDataOutput(dataId);
        return this;
    }

    public SearchTaskRequestBuilder setTableName(String tableName) {
        request.setTableName(tableName);
        return this;
    }

    public SearchTaskRequestBuilder setTaskTimeout(Long taskTimeout) {
        request.setTaskTimeout(taskTimeout);
        return this;
    }

    public SearchTaskRequestBuilder setContextIds(SearchLocks locks) {
        // Despite the method name, the argument is the SearchLocks object, stored as the request's
        // locks.
        request.setLocks(locks);
        return this;
    }

    @Override
    public String toString() {
        // Renders only the query, and gives an empty string when none has been set instead of
        // calling toString on null.
        return request.getQuery() == null ? "" : request.getQuery().toString();
    }
}
