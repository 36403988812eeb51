/*
 * Handles the federate clear-scroll transport action by building the search module's
 * ClearScrollController through reflection and running it. Each call creates a new
 * FederateSearchTransportService over the injected transport and join services. It passes that
 * service to the controller in the parameter declared as SearchTransportService, so the
 * clear-scroll requests to other nodes go through it. The caller's listener is passed straight to
 * the controller.
 */
package org.elasticsearch.action.search;

import java.lang.reflect.Constructor;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.search.SearchJoinService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.core.reflection.ReflectionAccessor;

public class QueryContext extends HandledTransportAction<FederateClearScrollRequest, ClearScrollResponse> {

    private final NamedWriteableRegistry namedWriteableRegistry;
    private final ClusterService clusterService;
    private final TransportService transportService;
    private final SearchJoinService searchJoinService;

    /**
     * Resolved once, when the class loads, from the class name and these exact parameter types.
     * The argument order in clearScroll must match this list.
     */
    private final static Constructor<Runnable> CLEAR_SCROLL_CONTROLLER_CONSTRUCTOR = ReflectionAccessor.getConstructor(
            "org.elasticsearch.action.search.ClearScrollController",
            ClearScrollRequest.class,
            ActionListener.class,
            DiscoveryNodes.class,
            Logger.class,
            SearchTransportService.class);

    @Inject
    public QueryContext(TransportService transportService,
                                         NamedWriteableRegistry namedWriteableRegistry,
                                         ClusterService clusterService,
                                         ActionFilters actionFilters,
                                         SearchJoinService searchJoinService) {
        // The supplier creates an empty request for the transport layer to fill when a request
        // arrives.
        super("indices:data/read/federate/scroll/clear", transportService, actionFilters, (Supplier<FederateClearScrollRequest>) FederateClearScrollRequest::new);
        this.clusterService = clusterService;
        this.transportService = transportService;
        this.searchJoinService = searchJoinService;
        this.namedWriteableRegistry = namedWriteableRegistry;
    }

    protected void clearScroll(Task task, FederateClearScrollRequest request, ActionListener<ClearScrollResponse> listener) {
        // A new wrapper is built on every call, with null as its third constructor argument.
        FederateSearchTransportService searchJoinTransportService = new FederateSearchTransportService(transportService, searchJoinService, null, namedWriteableRegistry);
        // The nodes come from the cluster state at the time of this call, so the controller works
        // against the node set as it is now.
        Runnable runnable = ReflectionAccessor.newInstance(CLEAR_SCROLL_CONTROLLER_CONSTRUCTOR, request, listener, clusterService.state().nodes(), logger, searchJoinTransportService);
        // The controller runs on the calling thread. The response or failure reaches the caller
        // through the listener, not through a return value.
        runnable.run();
    }

    @Override
    protected void doExecute(Task task, FederateClearScrollRequest request, ActionListener<ClearScrollResponse> listener) {
        clearScroll(task, request, listener);
    }
}
