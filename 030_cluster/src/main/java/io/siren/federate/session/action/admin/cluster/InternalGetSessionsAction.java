package io.siren.federate.session.action.admin.cluster;

import org.elasticsearch.action.ActionType;

/**
 * Lists the sessions that every node tracks, under an internal action name, for the node's own
 * use (the license check counts the active sessions with it).
 */
public class InternalGetSessionsAction extends ActionType<GetSessionsResponse> {

    public static final String NAME = "cluster:internal/federate/sessions/get";
    public static final InternalGetSessionsAction INSTANCE = new InternalGetSessionsAction();

    private InternalGetSessionsAction() {
        super(NAME);
    }
}
