/*
 * Serves the federate scroll transport action by building SearchScrollQueryThenFetchAsyncAction
 * through reflection and running it for each request. The request's scroll id string is first
 * parsed by TransportSearchHelper.parseScrollId, which is also reached through reflection. The
 * parsed id is then passed to the action together with a per-call FederateSearchTransportService,
 * the cluster service and the phase controller. Exceptions raised while parsing, constructing or
 * starting the action go to the listener's onFailure and are not thrown to the caller.
 */
package org.elasticsearch.action.search;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.search.SearchJoinService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.core.reflection.ReflectionAccessor;

public class QueryLogger extends HandledTransportAction<FrameworkConfigs, SearchResponse> {

    private final ClusterService clusterService;
    private final SearchPhaseController searchPhaseController;
    private final TransportService transportService;
    private final SearchJoinService searchJoinService;
    private final NamedWriteableRegistry namedWriteableRegistry;
    /**
     * Resolved in the constructor rather than statically, because its parameter list needs the
     * ParsedScrollId class, which has to be loaded by name first.
     */
    private final Constructor scrollActionConstructor;
    private final static Method PARSE_SCROLL_ID = ReflectionAccessor.getMethod("org.elasticsearch.action.search.TransportSearchHelper", "parseScrollId", String.class);

    @Inject
    public QueryLogger(TransportService transportService, SearchJoinService searchJoinService, ClusterService clusterService, ActionFilters actionFilters, NamedWriteableRegistry namedWriteableRegistry, SearchPhaseController searchPhaseController) {
        // The reader builds each FrameworkConfigs request directly from the incoming stream.
        super("indices:data/read/federate/scroll", transportService, actionFilters, (Writeable.Reader<FrameworkConfigs>) FrameworkConfigs::new);
        this.namedWriteableRegistry = namedWriteableRegistry;
        try {
            // If this class cannot be loaded, creating this action fails with an
            // ElasticsearchException, so the action never gets registered.
            Class parsedScrollIdClass = Class.forName("org.elasticsearch.action.search.ParsedScrollId");
            // The newInstance call in scroll must pass its arguments in exactly this order. The
            // request fills the SearchScrollRequest slot and the task fills the SearchTask slot.
            this.scrollActionConstructor = ReflectionAccessor.getConstructor("org.elasticsearch.action.search.SearchScrollQueryThenFetchAsyncAction",
                Logger.class, ClusterService.class, SearchTransportService.class, SearchPhaseController.class, SearchScrollRequest.class, SearchTask.class, parsedScrollIdClass,
                ActionListener.class);
        } catch (ClassNotFoundException e) {
            throw new ElasticsearchException("Unable to get class of ParsedScrollId");
        }

        this.clusterService = clusterService;
        this.searchPhaseController = searchPhaseController;
        this.transportService = transportService;
        this.searchJoinService = searchJoinService;

    }

    protected void scroll(Task task, FrameworkConfigs request, ActionListener<SearchResponse> listener) {
        try {
            FederateSearchTransportService searchJoinTransportService = new FederateSearchTransportService(
                transportService, searchJoinService, null, namedWriteableRegistry);
            // The null target means parseScrollId is called as a static method. A malformed id
            // throws here and is caught below.
            Object scrollId = ReflectionAccessor.invoke(PARSE_SCROLL_ID, null, request.scrollId());
            Runnable action = (Runnable) ReflectionAccessor.newInstance(scrollActionConstructor,
                logger, clusterService, searchJoinTransportService, searchPhaseController,
                request, task, scrollId, listener);
            // run() only starts the asynchronous action. Later results reach the listener, while
            // only exceptions thrown during this call reach the catch.
            action.run();
        } catch (Exception e) {
            // This reports the failure through the same listener that would otherwise receive the
            // SearchResponse.
            listener.onFailure(e);
        }
    }

    @Override
    protected void doExecute(Task task, FrameworkConfigs request, ActionListener<SearchResponse> listener) {
        scroll(task, request, listener);
    }
}
