/*
 * Declares the internal action type that sets up a job on nodes. Its response merges what each
 * node returned.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionType;

public class InitJobAction extends ActionType<InitJobsNodesResponse> {

    public static final InitJobAction INSTANCE = new InitJobAction();
    public static final String NAME = "cluster:internal/federate/job/init";

    protected InitJobAction() {
        super(NAME);
    }
}
