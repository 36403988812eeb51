/*
 * Carries the parameters of a federated search that is broadcast to shards: the query, document
 * types, runtime mappings, projected fields, context identifiers, an optional output data id and
 * an optional timeout. Callers fill it through chained setters, and validate checks the required
 * parts. writeTo and the stream constructor serialize the fields in one fixed order. Equality and
 * hashing cover the parent's task class, job id, indices and task settings as well as every field
 * here, so two requests with the same content compare equal.
 */
package io.siren.federate.core.action.search;

import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.query.context.ContextIds;
import io.siren.federate.core.action.task.FederateBroadcastRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.query.QueryBuilder;

/**
 Implements a broadcast request for supporting the remote federated searches executed as FederateTask objects.
 */
public class SearchTaskRequest extends FederateBroadcastRequest<SearchTaskRequest> implements OutputBuilder<SearchTaskRequest> {
    /**
     * Defaults to an empty array so that serialization and equality work when no types are set.
     */
    private String[] types = Strings.EMPTY_ARRAY;
    /**
     * Optional: it is serialized with a presence flag, so it may stay null.
     */
    private DataId outputDataId;
    private QueryBuilder query;
    private Map<String, Object> runtimeMappings;
    private PhysicalField[] projection;
    /**
     * Null means no timeout; it is serialized as an optional long, and toString prints it as -1.
     */
    private Long timeout;
    private ContextIds contextIds;

    public SearchTaskRequest(String... indices) {
        // An empty varargs call, such as the one the builder makes, is replaced by the shared
        // empty array.
        super(indices.length == 0 ? Strings.EMPTY_ARRAY: indices);
    }

    public SearchTaskRequest(StreamInput in) throws IOException {
        // Reads the fields in exactly the order writeTo writes them; changing either side alone
        // misreads every field after the change.
        super(in);
        types = in.readStringArray();
        outputDataId = in.readOptionalNamedWriteable(DataId.class);
        query = in.readNamedWriteable(QueryBuilder.class);
        runtimeMappings = in.readGenericMap();
        projection = in.readArray(PhysicalField::readFrom, PhysicalField[]::new);
        contextIds = new ContextIds(in);
        timeout = in.readOptionalLong();
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate. For example, a null query and an empty projection give one exception
        // that lists both messages, while a request with all its required parts returns whatever
        // the parent returned.
        ActionRequestValidationException validationException = super.validate();
        if (query == null) {
            validationException = ValidateActions.addValidationError("Query cannot be null", validationException);
        }
        // A null projection and an empty one are reported with different messages, and only one of
        // the two branches can fire.
        if (projection == null) {
            validationException = ValidateActions.addValidationError("Projection cannot be null", validationException);
        } else if (projection.length == 0) {
            validationException =  ValidateActions.addValidationError("Projection requires at least one field", validationException);
        }
        if (contextIds == null) {
            validationException = ValidateActions.addValidationError("Context identifiers cannot be null", validationException);
        }
        return validationException;
    }

    /** specified which type of documents to search.
     @param types search zero or more specific types.
     */
    public SearchTaskRequest setTypes(String... types) {
        // Stores the caller's array reference itself, so later changes to that array are visible
        // in this request.
        this.types = types;
        return this;
    }

    /** returns which type of documents to search.
     @return the document types.
     */
    public String[] getTypes() {
        return types;
    }

    /** defines what kind of search to perform.
     @param query query criteria.
     */
    public SearchTaskRequest setQuery(QueryBuilder query) {
        this.query = query;
        return this;
    }

    /** Returns the source of the search request.
     @return source for the search request.
     */
    public QueryBuilder getQuery() {
        return query;
    }


    /** Allows to configure different runtime mappings.
     @param runtimeMappings mapping name and write mapping definition.
     */
    public SearchTaskRequest setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.runtimeMappings = runtimeMappings;
        return this;
    }

    /** Returns the runtime mappings for this search request.
     @return runtime mappings.
     */
    public Map<String, Object> getRuntimeMappings() {
        return runtimeMappings;
    }

    /**
     Allows to configure the output reference in which the result of this task execution will be written.
     @param dataOutput address of the object in which the result will be written.
     */
    @Override
    public SearchTaskRequest setOutputDataId(DataId dataOutput) {
        this.outputDataId = dataOutput;
        return this;
    }

    @Override
    public DataId getOutputDataId() {
        return outputDataId;
    }

    public SearchTaskRequest setProjection(PhysicalField ... fields) {
        this.projection = fields;
        return this;
    }

    public PhysicalField[] getProjection() {
        return projection;
    }

    public void setContextIds(ContextIds contextIds) {
        this.contextIds = contextIds;
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    /**
     * Passing null clears the timeout.
     */
    public void setTimeout(@Nullable Long timeout) {
        this.timeout = timeout;
    }

    public Long getTimeout() { return timeout; }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(types);
        out.writeOptionalNamedWriteable(outputDataId);
        // The query and contextIds are written without a presence flag, so both must be non-null;
        // these are the same conditions validate checks.
        out.writeNamedWriteable(query);
        out.writeGenericMap(runtimeMappings);
        out.writeArray(projection);
        contextIds.writeTo(out);
        out.writeOptionalLong(timeout);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchTaskRequest that = (SearchTaskRequest) o;
        // Arrays are compared by content, so two requests built from equal but distinct arrays are
        // equal.
        return Objects.equals(getTaskClass(), that.getTaskClass()) &&
                Objects.equals(getJobId(), that.getJobId()) &&
                Arrays.equals(indices, that.indices) &&
                Arrays.equals(types, that.types) &&
                Objects.equals(outputDataId, that.outputDataId) &&
                Arrays.equals(projection, that.projection) &&
                Objects.equals(contextIds, that.contextIds) &&
                Objects.equals(query, that.query) &&
                Objects.equals(runtimeMappings, that.runtimeMappings) &&
                Objects.equals(timeout, that.timeout) &&
                Objects.equals(getTaskSettings(), that.getTaskSettings());
    }

    @Override
    public int hashCode() {
        // Uses the same members as equals, with array contents hashed, so equal requests hash
        // alike.
        return Objects.hash(getTaskClass(), getJobId(), Arrays.hashCode(indices), Arrays.hashCode(types),
                outputDataId, Arrays.hashCode(projection), query, runtimeMappings, contextIds, getTaskSettings(), timeout);
    }

    @Override
    public String toString() {
        // A null timeout prints as -1; every other field prints its own string form.
        return "SearchTaskBroadcastRequest{" +
                "jobId=" + getJobId() + ", " +
                "taskType=" + getTaskClass().getSimpleName() +
                ", indices=" + Arrays.toString(indices) +
                ", types=" + Arrays.toString(types) +
                ", projection=" + Arrays.toString(projection) +
                ", collector=" + getTaskSettings() +
                ", timeout=" + (timeout == null ? "-1" : Long.toString(timeout)) +
                ", output_data_id=" + outputDataId +
                ", context_ids=" + contextIds +
                ", source=" + query +
                ", runtimeMappings=" + runtimeMappings +
                '}';
    }
}
