/*
 * Carries a search task to shards. The request holds the query, runtime mappings, projected
 * fields, output, table name, timeout and optional search locks. validate requires a query, at
 * least one field and an output. ShardSearchTaskRequest copies the per-shard parts plus the reader
 * context id chosen for its shard, and toTask builds the ShardTask from them; the table name and
 * the locks themselves stay on the request. Each class writes its fields after its base fields in
 * a fixed order that its stream constructor reads back. A null runtime mapping is sent as an empty
 * map, so it arrives as empty rather than null.
 */
package io.siren.federate.core.action.task.search;

import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.support.DataIoAware;
import io.siren.federate.core.action.task.FederateBroadcastRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.TaskFactory;
import io.siren.federate.core.task.search.ShardTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;

/**
 * A search task on the shards of some indices: the query selecting the documents, the fields
 * projected from them, and the data the values are written to. The search locks, when given, name
 * the reader context each shard searches.
 */
public class SearchTaskRequest extends FederateBroadcastRequest<SearchTaskRequest> implements DataIoAware<SearchTaskRequest> {

    private QueryBuilder query;
    /**
     * May be null on the sending side; it is written as an empty map in that case.
     */
    private Map<String, Object> runtimeMappings;
    /**
     * Fields the search projects into the output; validate needs at least one.
     */
    private ProjectField[] fields;
    private DataId dataOutput;
    /**
     * Optional, and not copied into the shard requests.
     */
    private String tableName;
    private Long taskTimeout;
    /**
     * When set, decides which shard copies are searched and which reader context each one uses.
     */
    private SearchLocks locks;

    public SearchTaskRequest(String... indices) {
        super(indices);
    }

    /**
     * Reads the fields in the order writeTo writes them.
     */
    public SearchTaskRequest(StreamInput in) throws IOException {
        // The query is always present in the stream. The output, table name, timeout and locks are
        // optional entries that come back as null when absent.
        super(in);
        query = in.readNamedWriteable(QueryBuilder.class);
        runtimeMappings = in.readGenericMap();
        fields = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
        dataOutput = in.readOptionalNamedWriteable(DataId.class);
        tableName = in.readOptionalString();
        taskTimeout = in.readOptionalLong();
        locks = in.readOptionalWriteable(SearchLocks::new);
    }

    /**
     * Adds to the errors of the base request those of the query, fields and output.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("Query cannot be null", validationException);
        }
        // An empty array is rejected as well as a null one.
        if (fields == null || fields.length == 0) {
            validationException = ValidateActions.addValidationError("The task requires at least one field", validationException);
        }
        if (dataOutput == null) {
            validationException = ValidateActions.addValidationError("The data output is missing", validationException);
        }
        return validationException;
    }

    public SearchTaskRequest setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    /**
     * The query, as the source of the search of the task.
     */
    public QueryBuilder getSource() {
        return query;
    }

    /**
     * Returns the same query as getQuery and getSource.
     */
    public QueryBuilder getSearchSource() {
        return query;
    }

    public SearchTaskRequest setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.runtimeMappings = runtimeMappings;
        return this;
    }

    public Map<String, Object> getRuntimeMappings() {
        return runtimeMappings;
    }

    public SearchTaskRequest setFields(ProjectField[] fields) {
        this.fields = fields;
        return this;
    }

    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public SearchTaskRequest setDataOutput(DataId dataOutput) {
        this.dataOutput = dataOutput;
        return this;
    }

    @Override
    public DataId getDataOutput() {
        return dataOutput;
    }

    /**
     * Returns the same field as getDataOutput.
     */
    public DataId getOutput() {
        return dataOutput;
    }

    public SearchTaskRequest setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public SearchTaskRequest setTaskTimeout(@Nullable Long taskTimeout) {
        this.taskTimeout = taskTimeout;
        return this;
    }

    public Long getTaskTimeout() {
        return taskTimeout;
    }

    public SearchTaskRequest setLocks(@Nullable SearchLocks locks) {
        this.locks = locks;
        return this;
    }

    public SearchLocks getLocks() {
        return locks;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeNamedWriteable(query);
        // A null map is written as an empty one, so after a round trip the receiver sees an empty
        // map rather than null.
        out.writeGenericMap(runtimeMappings == null ? Map.of() : runtimeMappings);
        // The query and fields are written without a presence flag; validate requires both to be
        // set.
        out.writeArray(fields);
        out.writeOptionalNamedWriteable(dataOutput);
        out.writeOptionalString(tableName);
        out.writeOptionalLong(taskTimeout);
        // Written last and only when set, matching the optional read at the end of the stream
        // constructor.
        out.writeOptionalWriteable(locks);
    }

    @Override
    public String toString() {
        // Leaves out the runtime mappings, table name and locks.
        return "SearchTaskRequest{jobId=" + getJobId()
                + ", taskType=" + (getTaskClass() == null ? null : getTaskClass().getSimpleName())
                + ", indices=" + Arrays.toString(indices())
                + ", fields=" + Arrays.toString(fields)
                + ", settings=" + getTaskSettings()
                + ", timeout=" + taskTimeout
                + ", output=" + dataOutput
                + ", query=" + query + "}";
    }

    /**
     * The search task of one shard, with the reader context named by the search locks for it.
     */
    public static class ShardSearchTaskRequest extends ShardRequest {
        private final QueryBuilder query;
        private final Map<String, Object> runtimeMappings;
        private final ProjectField[] fields;
        private final DataId dataOutput;
        private final Long taskTimeout;
        private final ShardSearchContextId contextId;

        /**
         * contextId is null when the request has no search locks.
         */
        public ShardSearchTaskRequest(ShardId shardId, @Nullable ShardSearchContextId contextId, SearchTaskRequest request) {
            super(shardId, request);
            this.query = request.getQuery();
            this.runtimeMappings = request.getRuntimeMappings();
            this.fields = request.getFields();
            this.dataOutput = request.getDataOutput();
            this.taskTimeout = request.getTaskTimeout();
            this.contextId = contextId;
        }

        public ShardSearchTaskRequest(StreamInput in) throws IOException {
            super(in);
            query = in.readNamedWriteable(QueryBuilder.class);
            // Reads in the order writeTo writes, with the context id last and optional.
            runtimeMappings = in.readGenericMap();
            fields = in.readArray(ProjectField::readProjectField, ProjectField[]::new);
            dataOutput = in.readOptionalNamedWriteable(DataId.class);
            taskTimeout = in.readOptionalLong();
            contextId = in.readOptionalWriteable(ShardSearchContextId::new);
        }

        public ShardSearchContextId getContextId() {
            return contextId;
        }

        /**
         * The task class must be a {@link ShardTask}.
         */
        public ShardTask toTask() {
            // The cast fails if the task class is not a ShardTask. The context id passed to the
            // task may be null.
            ShardTask task = (ShardTask) TaskFactory.create(getTaskClass(), getJobId());
            task.setShardId(shardId());
            task.setQuery(query);
            task.setRuntimeMappings(runtimeMappings);
            task.setFields(fields);
            task.setContextId(contextId);
            task.setTimeAllowed(taskTimeout);
            task.setDataOutput(dataOutput);
            task.setTaskSettings(getTaskSettings());
            return task;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeNamedWriteable(query);
            // Same null-to-empty handling of runtime mappings as the request.
            out.writeGenericMap(runtimeMappings == null ? Map.of() : runtimeMappings);
            out.writeArray(fields);
            out.writeOptionalNamedWriteable(dataOutput);
            out.writeOptionalLong(taskTimeout);
            out.writeOptionalWriteable(contextId);
        }
    }
}
