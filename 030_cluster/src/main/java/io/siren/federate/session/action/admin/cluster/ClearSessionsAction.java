package io.siren.federate.session.action.admin.cluster;

import org.elasticsearch.action.ActionType;

/**
 * Drops sessions from the session pool of every node.
 */
public class ClearSessionsAction extends ActionType<ClearSessionsResponse> {

    public static final String NAME = "cluster:admin/federate/sessions/clear";
    public static final ClearSessionsAction INSTANCE = new ClearSessionsAction();

    private ClearSessionsAction() {
        super(NAME);
    }
}
