package io.siren.federate.core.action.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;

import java.util.EnumSet;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.RemoteClusterActionType;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.RemoteClusterClient;
import org.elasticsearch.tasks.TaskId;

/**
 * Builds a planner search and runs it on a remote cluster, whose planner answers with a
 * PlannerResponse.
 */
public class PlannerRequestBuilder {

    /**
     * The planner search action as it is called on a remote cluster.
     */
    public static final RemoteClusterActionType<PlannerResponse> REMOTE_INSTANCE =
            new RemoteClusterActionType<>(PlannerAction.NAME, PlannerResponse::new);

    private final RemoteClusterClient client;
    private final SinglePlannerRequest request = new SinglePlannerRequest();

    public PlannerRequestBuilder(RemoteClusterClient client) {
        this.client = client;
    }

    public PlannerRequestBuilder setSearchRequest(SearchRequest searchRequest) {
        request.setSearchRequest(searchRequest);
        return this;
    }

    public PlannerRequestBuilder setParentTask(TaskId parentTask) {
        request.setParentTask(parentTask);
        return this;
    }

    /**
     * The session id is the search preference of the planner's searches, so that the searches of
     * one session go to the same shard copies.
     */
    public PlannerRequestBuilder setSessionId(String sessionId) {
        request.getRequestContext().setPreference(sessionId);
        return this;
    }

    public PlannerRequestBuilder setTimeout(Long timeout) {
        request.getRequestContext().setTaskTimeout(timeout);
        return this;
    }

    public PlannerRequestBuilder setPlannerSettings(EnumSet<RequestContext.Feature> features) {
        request.getRequestContext().setFeatures(features);
        return this;
    }

    /**
     * The request id is the id of the planner job on the remote cluster.
     */
    public PlannerRequestBuilder setRequestId(String requestId) {
        request.getRequestContext().setJobId(requestId);
        return this;
    }

    public void execute(ActionListener<PlannerResponse> listener) {
        client.execute(REMOTE_INSTANCE, request, listener);
    }
}
