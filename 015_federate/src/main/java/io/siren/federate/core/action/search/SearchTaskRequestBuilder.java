/*
 * Offers a fluent way to fill a SearchTaskRequest before it is sent through SearchTaskAction.
 * Every setter writes straight into the single request created by the constructor and returns the
 * builder for chaining. The job id and output interfaces are served by handing back that same
 * request, so values set through them land in the request that is sent.
 */
package io.siren.federate.core.action.search;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.builder.OutputBuilder;
import io.siren.federate.core.action.builder.OutputSettable;
import io.siren.federate.core.action.query.context.ContextIds;
import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.FederateTask;

import java.util.Map;

import org.elasticsearch.action.support.broadcast.BroadcastOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

public class SearchTaskRequestBuilder
        extends BroadcastOperationRequestBuilder<SearchTaskRequest, SearchTaskResponse, SearchTaskRequestBuilder>
        implements OutputSettable<SearchTaskRequestBuilder>, JobIdSettable<SearchTaskRequestBuilder> {

    public SearchTaskRequestBuilder(ElasticsearchClient client, SearchTaskAction action) {
        // The request starts with an empty index array, because the varargs constructor maps a
        // call with no arguments to the shared empty array.
        super(client, action, new SearchTaskRequest());
    }

    public SearchTaskRequestBuilder setTaskClass(Class<? extends FederateTask> taskClass) {
        this.request.setTaskClass(taskClass);
        return this;
    }

    public SearchTaskRequestBuilder setTaskSettings(TaskSettings taskSettings) {
        this.request.setTaskSettings(taskSettings);
        return this;
    }

    @Override
    public SearchTaskRequestBuilder setJobId(String jobId) {
        this.request.setJobId(jobId);
        return this;
    }

    /** specified which type of documents to search.
     @param types search zero or more specific types.
     */
    public SearchTaskRequestBuilder setTypes(String... types) {
        this.request.setTypes(types);
        return this;
    }

    @Override
    public SearchTaskRequestBuilder setOutputDataId(DataId outputDataId) {
        this.request.setOutputDataId(outputDataId);
        return this;
    }

    /** defines what kind of search to perform.
     @param query query criteria.
     */
    public SearchTaskRequestBuilder setQuery(QueryBuilder query) {
        this.request.setQuery(query);
        return this;
    }

    /** Allows to configure different runtime mappings.
     @param runtimeMappings mapping name and write mapping definition.
     */
    public SearchTaskRequestBuilder setRuntimeMappings(Map<String, Object> runtimeMappings) {
        this.request.setRuntimeMappings(runtimeMappings);
        return this;
    }

    public SearchTaskRequestBuilder setProjection(PhysicalField... projection) {
        this.request.setProjection(projection);
        return this;
    }

    public SearchTaskRequestBuilder setTimeout(Long timeout) {
        this.request.setTimeout(timeout);
        return this;
    }

    public SearchTaskRequestBuilder setContextIds(ContextIds contextIds) {
        this.request.setContextIds(contextIds);
        return this;
    }

    @Override
    public String toString() {
        // Shows only the query, or an empty string when none is set yet, so a partly built request
        // can still be printed.
        if (this.request.getQuery() != null) {
            return this.request.getQuery().toString();
        } else {
            return "";
        }
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // Returns the underlying request itself, so a job id set through this interface reaches
        // the request that will be executed.
        return super.request();
    }

    @Override
    public OutputBuilder getOutputBuilder() {
        // Returns the same request object, so an output data id set through it is the one
        // serialized with the search.
        return super.request();
    }
}
