/*
 * Declares the action type, its name and its single shared instance, under which the cluster-wide
 * listing of tracked sessions is registered and called.
 */
package io.siren.federate.session.action.admin.cluster;

import org.elasticsearch.action.ActionType;

/**
 * Lists the sessions that every node tracks.
 */
public class GetSessionsAction extends ActionType<GetSessionsResponse> {

    public static final String NAME = "cluster:admin/federate/sessions/get";
    public static final GetSessionsAction INSTANCE = new GetSessionsAction();

    private GetSessionsAction() {
        super(NAME);
    }
}
