/*
 * Registers the same session listing as TransportGetSessionsAction under the internal action name,
 * so callers inside the node can invoke it apart from the admin action. The behavior is inherited
 * unchanged; only the registered name differs.
 */
package io.siren.federate.session.action.admin.cluster;

import io.siren.federate.session.SessionTracker;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportInternalGetSessionsAction extends TransportGetSessionsAction {

    @Inject
    public TransportInternalGetSessionsAction(ThreadPool threadPool, ClusterService clusterService,
                                              TransportService transportService, ActionFilters actionFilters,
                                              SessionTracker sessionTracker) {
        // Only the action name changes; node requests, node operation and response are those of
        // the parent.
        super(InternalGetSessionsAction.NAME, threadPool, clusterService, transportService, actionFilters, sessionTracker);
    }
}
