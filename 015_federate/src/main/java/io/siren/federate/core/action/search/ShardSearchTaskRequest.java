/*
 * Holds what one shard needs from a federated search broadcast, plus that shard's search context
 * id, and turns it into a runnable shard search task. The constructor copies the broadcast
 * request's fields and pairs them with a shard id and a context id. The fields are sent in a fixed
 * order and finally handed one by one to the task that createTask builds.
 */
package io.siren.federate.core.action.search;

import io.siren.federate.core.action.task.FederateBroadcastRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.TaskFactory;
import io.siren.federate.core.search.project.ProjectSearchTask;
import io.siren.federate.core.search.project.ShardSearchTask;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;

public class ShardSearchTaskRequest extends FederateBroadcastRequest.ShardRequest {
    private String[] types = Strings.EMPTY_ARRAY;
    private final DataId outputDataId;
    private final QueryBuilder query;
    private final Map<String, Object> runtimeMappings;
    private final PhysicalField[] projection;
    private final ShardSearchContextId contextId;
    private final Long timeout;

    public ShardSearchTaskRequest(ShardId shardId, ShardSearchContextId contextId, SearchTaskRequest request) {
        super(shardId, request);
        this.query = request.getQuery();
        this.types = request.getTypes();
        this.runtimeMappings = request.getRuntimeMappings();
        this.outputDataId = request.getOutputDataId();
        this.projection = request.getProjection();
        this.contextId = contextId;
        this.timeout = request.getTimeout();
    }

    /**
     * The field order here mirrors writeTo, and the two must change together.
     */
    public ShardSearchTaskRequest(StreamInput in) throws IOException {
        super(in);
        query = in.readNamedWriteable(QueryBuilder.class);
        types = in.readStringArray();
        runtimeMappings = in.readGenericMap();
        outputDataId = in.readOptionalNamedWriteable(DataId.class);
        projection = in.readArray(PhysicalField::readFrom, PhysicalField[]::new);
        contextId = new ShardSearchContextId(in);
        timeout = in.readOptionalLong();
    }

    public String[] getTypes() {
        return types;
    }

    public QueryBuilder getQuery() {
        return query;
    }

    public DataId getOutputDataId() {
        return outputDataId;
    }

    public PhysicalField[] getProjection() {
        return projection;
    }

    public Long getTimeout() {
        return timeout;
    }

    public ShardSearchTask createTask() {
        // The request's task class decides the concrete task; if it is not a ShardSearchTask, this
        // cast fails with ClassCastException.
        final ShardSearchTask task =  (ShardSearchTask) TaskFactory.createTask(getTaskClass(), getJobId());
        task.setShardId(shardId());
        task.setIndices(indices());
        task.setTypes(getTypes());
        task.setQuery(getQuery());
        task.setRuntimeMappings(runtimeMappings);
        task.setOutputDataId(outputDataId);
        task.setTaskSettings(getTaskSettings());
        task.setContextId(this.contextId);
        task.setTimeAllowed(this.timeout);
        // Only project tasks accept a projection, so any other ShardSearchTask subtype is rejected
        // with IllegalArgumentException instead of running without one.
        if (task instanceof ProjectSearchTask projectTask) {
            projectTask.setProjection(getProjection());
        }
        else {
            throw new IllegalArgumentException("Unknown project task: " + task.getClass().getSimpleName());
        }
        return task;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeNamedWriteable(query);
        out.writeStringArray(types);
        out.writeGenericMap(runtimeMappings);
        out.writeOptionalNamedWriteable(outputDataId);
        out.writeArray(projection);
        // The context id is written without a presence flag, so it must be non-null.
        contextId.writeTo(out);
        out.writeOptionalLong(timeout);
    }
}
