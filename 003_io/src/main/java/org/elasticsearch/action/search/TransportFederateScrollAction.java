/*
 * Serves scroll continuation requests of type p by running the search engine's internal
 * SearchScrollQueryThenFetchAsyncAction, which is reached only through reflection. The static
 * block resolves TransportSearchHelper.parseScrollId once per class load. The constructor resolves
 * the async action's constructor once per instance. On each execution the request's scroll id is
 * parsed, an r instance built from the transport service and c is placed in the
 * SearchTransportService slot, and the action is created and run on the calling thread. Any
 * exception raised during this setup is reported to the listener.
 */
package org.elasticsearch.action.search;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import io.siren.federate.core.util.ReflectionHelper;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.c;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportFederateScrollAction extends HandledTransportAction<p, SearchResponse> {
    private final ClusterService clusterService;
    private final SearchPhaseController searchPhaseController;
    private final TransportService transportService;
    private final c searchJoinService;

    /**
     * Raw reflective constructor of SearchScrollQueryThenFetchAsyncAction. The parameter types
     * listed in its lookup fix the argument order that the newInstance call in doExecute must
     * follow exactly.
     */
    private final Constructor searchScrollConstructor;

    /**
     * Resolved once in the static block and later invoked with a null receiver, so it is used as a
     * static method that takes the scroll id string.
     */
    private final static Method parseScrollIdMethod;

    static {
        parseScrollIdMethod = ReflectionHelper.findMethodByClassName(
                "org.elasticsearch.action.search.TransportSearchHelper",
                "parseScrollId",
                String.class
        );
    }

    @Inject
    public TransportFederateScrollAction(Settings settings, ThreadPool threadPool,
             TransportService transportService,
             c searchJoinService, ClusterService clusterService,
             ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
             SearchPhaseController searchPhaseController) {
        super(settings,
                "indices:data/read/federate/scroll",
                threadPool,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                p::new);

        // ParsedScrollId is loaded by name because the constructor lookup needs its Class object.
        // If that class cannot be found, construction of this action fails with an
        // ElasticsearchException.
        try {
            Class parsedScrollIdClass = Class.forName("org.elasticsearch.action.search.ParsedScrollId");

            searchScrollConstructor = ReflectionHelper.findConstructor(
                    "org.elasticsearch.action.search.SearchScrollQueryThenFetchAsyncAction",
                    Logger.class,
                    ClusterService.class,
                    SearchTransportService.class,
                    SearchPhaseController.class,
                    SearchScrollRequest.class,
                    SearchTask.class,
                    parsedScrollIdClass,
                    ActionListener.class
            );
        } catch (ClassNotFoundException e) {
            throw new ElasticsearchException("Unable to get class of ParsedScrollId");
        }

        this.clusterService = clusterService;
        this.searchPhaseController = searchPhaseController;
        this.transportService = transportService;
        this.searchJoinService = searchJoinService;
    }

    /**
     * The task-less entry point always throws, because the scroll action needs the task cast to
     * SearchTask and cannot be built without it.
     */
    @Override
    protected final void doExecute(p request, ActionListener<SearchResponse> listener) {
        throw new UnsupportedOperationException("the task parameter is required");
    }

    @Override
    protected void doExecute(Task task, p request, ActionListener<SearchResponse> listener) {
        try {
            r searchJoinTransportService = new r(
                    this.transportService,
                    this.searchJoinService,
                    null
            );

            // Invoked with a null receiver, this turns the raw scrollId() string into a
            // ParsedScrollId, which is held as a plain Object and passed into the reflective
            // constructor.
            Object scrollId = ReflectionHelper.invoke(parseScrollIdMethod, null, request.scrollId());

            // Arguments follow the parameter order registered in the constructor lookup. If the
            // task is not a SearchTask, the cast throws ClassCastException, and the catch below
            // reports it to the listener.
            Runnable action = (Runnable) ReflectionHelper.newInstance(
                    searchScrollConstructor,
                    logger,
                    clusterService,
                    searchJoinTransportService,
                    searchPhaseController,
                    request,
                    (SearchTask) task,
                    scrollId,
                    listener
            );

            // run() executes on the caller's thread, and results reach the listener given to the
            // constructor, not the return of this method.
            action.run();


        } catch (Exception e) {
            // Failures in parsing, reflective construction or the task cast go to the listener
            // instead of being thrown back to the transport layer.
            listener.onFailure(e);
        }

    }
}
