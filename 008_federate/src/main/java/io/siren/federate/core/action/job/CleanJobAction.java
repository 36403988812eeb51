/*
 * Declares the internal action type that cleans up job state on nodes, reached through one shared
 * instance.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionType;

public class CleanJobAction extends ActionType<CleanJobResponse> {

    public static final CleanJobAction INSTANCE = new CleanJobAction();
    public static final String NAME = "cluster:internal/federate/job/clean";

    protected CleanJobAction() {
        super(NAME);
    }
}
