/*
 * Executes the SearchRequest carried by an m request against only the shard targets that request
 * lists, replaying the engine's transport search pipeline through reflection on its non-public
 * helpers. doExecute creates a search time provider and rewrites the query source through c's
 * rewrite context. It then calls resolveAndSearch, which resolves concrete indices, alias filters,
 * routing, index boosts and shard iterators, and adjusts the search type and shard concurrency.
 * executeAsyncSearch then builds a SearchQueryThenFetchAsyncAction, using an r instance as the
 * transport service and a connection lookup over the cluster state's nodes, and starts it. Only
 * QUERY_THEN_FETCH and QUERY_AND_FETCH run; DFS and pre-filtering raise NotImplementedException.
 */
package org.elasticsearch.action.search;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import io.siren.federate.core.util.ReflectionHelper;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.query.Rewriteable;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.c;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportService;

public class TransportFederateSearchAction extends HandledTransportAction<m, SearchResponse> {
    private final ClusterService clusterService;
    private final c searchJoinService;
    private final TransportSearchAction transportSearchAction;
    private final SearchPhaseController searchPhaseController;
    private final TransportService transportService;

    /**
     * Reflective handles are resolved once per class load in the static block below. The parameter
     * list of each lookup must match the argument order of the newInstance or invoke call that
     * uses it later.
     */
    private final static Constructor timeProviderConstructor;
    private final static Constructor searchQueryThenFetchConstructor;
    private final static Method absoluteStartMillisMethod;

    private final static Method getOrCreateAbsoluteStartMillisMethod;
    private final static Method localClusterAliasMethod;
    private final static Method buildPerIndexAliasFilterMethod;
    private final static Method mergeShardsIteratorsMethod;
    private final static Method failIfOverShardCountLimitMethod;
    private final static Method resolveIndexBoostsMethod;
    private final static Method setMaxConcurrentShardRequestsMethod;
    private final static Method startMethod;

    static {

        // SearchTimeProvider takes the absolute start in millis, the relative start in nanos and a
        // nano-time supplier, in the same order doExecute passes them.
        timeProviderConstructor = ReflectionHelper.findConstructor("org.elasticsearch.action.search.TransportSearchAction$SearchTimeProvider",
                long.class,
                long.class,
                LongSupplier.class
        );

        // getDeclaringClass() of the time-provider constructor yields the nested
        // SearchTimeProvider type, so that parameter can be declared without loading the class by
        // name a second time.
        searchQueryThenFetchConstructor = ReflectionHelper.findConstructor("org.elasticsearch.action.search.SearchQueryThenFetchAsyncAction",
                Logger.class,
                SearchTransportService.class,
                BiFunction.class,
                Map.class,
                Map.class,
                Map.class,
                SearchPhaseController.class,
                Executor.class,
                SearchRequest.class,
                ActionListener.class,
                GroupShardsIterator.class,
                timeProviderConstructor.getDeclaringClass(),
                long.class,
                SearchTask.class,
                SearchResponse.Clusters.class
        );

        absoluteStartMillisMethod = ReflectionHelper.findMethod(
                timeProviderConstructor.getDeclaringClass(),
                "getAbsoluteStartMillis"
        );

        getOrCreateAbsoluteStartMillisMethod = ReflectionHelper.findMethod(
                SearchRequest.class,
                "getOrCreateAbsoluteStartMillis"
        );

        localClusterAliasMethod = ReflectionHelper.findMethod(
                SearchRequest.class,
                "getLocalClusterAlias"
        );

        buildPerIndexAliasFilterMethod = ReflectionHelper.findMethod(
                TransportSearchAction.class,
                "buildPerIndexAliasFilter",
                SearchRequest.class,
                ClusterState.class,
                Index[].class,
                Map.class
        );

        mergeShardsIteratorsMethod = ReflectionHelper.findMethod(
                TransportSearchAction.class,
                "mergeShardsIterators",
                GroupShardsIterator.class,
                OriginalIndices.class,
                String.class,
                List.class
        );

        failIfOverShardCountLimitMethod = ReflectionHelper.findMethod(
                TransportSearchAction.class,
                "failIfOverShardCountLimit",
                ClusterService.class,
                int.class
        );

        resolveIndexBoostsMethod = ReflectionHelper.findMethod(
                TransportSearchAction.class,
                "resolveIndexBoosts",
                SearchRequest.class,
                ClusterState.class
        );

        setMaxConcurrentShardRequestsMethod = ReflectionHelper.findMethod(
                TransportSearchAction.class,
                "setMaxConcurrentShardRequests",
                SearchRequest.class,
                int.class
        );

        // start is found on the abstract base class and invoked on the concrete query-then-fetch
        // instance created in executeAsyncSearch.
        startMethod = ReflectionHelper.findMethodByClassName(
                "org.elasticsearch.action.search.AbstractSearchAsyncAction",
                "start"
        );

    }

    @Inject
    public TransportFederateSearchAction(Settings settings, ThreadPool threadPool,
             TransportService transportService, c searchJoinService,
             TransportSearchAction transportSearchAction,
             ClusterService clusterService,
             ActionFilters actionFilters,
             SearchPhaseController searchPhaseController,
             IndexNameExpressionResolver indexNameExpressionResolver) {
        super(settings,
                "indices:data/read/federate/search",
                threadPool,
                transportService,
                actionFilters,
                indexNameExpressionResolver,
                m::new);

        r.register(transportService, clusterService, searchJoinService);
        this.transportService = transportService;
        this.searchPhaseController = searchPhaseController;
        this.transportSearchAction = transportSearchAction;
        this.clusterService = clusterService;
        this.searchJoinService = searchJoinService;
    }

    /**
     * Task-less calls are rejected, because both the rewrite continuation and the async action
     * cast the task to SearchTask.
     */
    @Override
    protected void doExecute(m request, ActionListener<SearchResponse> listener) {
        throw new UnsupportedOperationException("the task parameter is required");
    }

    @Override
    protected void doExecute(Task task, m request, ActionListener<SearchResponse> listener) {
        SearchRequest searchRequest = request.searchRequest();
        // Captured before the source rewrite, so any elapsed time measured from this value
        // includes the rewrite.
        long relativeStartNanos = System.nanoTime();
        // getOrCreateAbsoluteStartMillis is read from the request, so the request and the time
        // provider share one absolute start. That same instant later feeds the rewrite context
        // clock and the concrete index resolution.
        final Object timeProvider = ReflectionHelper.newInstance(
                timeProviderConstructor,
                ReflectionHelper.invoke(getOrCreateAbsoluteStartMillisMethod, searchRequest),
                relativeStartNanos,
                (LongSupplier) System::nanoTime);

        // Continuation that runs after the source is rewritten, or right away when there is no
        // source. Because of ActionListener.wrap, anything thrown inside it, including from
        // resolveAndSearch and executeAsyncSearch, is passed to listener.onFailure.
        ActionListener<SearchSourceBuilder> rewriteListener = ActionListener.wrap(source -> {
            if (source != searchRequest.source()) {
                // only set it if it changed
                searchRequest.source(source);
            }

            // Build list of indices for this particular search.
            OriginalIndices localIndices = new OriginalIndices(searchRequest.indices(), searchRequest.indicesOptions());
            // One cluster state snapshot is read here and used for all resolution below, so the
            // indices, shards and recorded version all come from the same state.
            ClusterState clusterState = clusterService.state();

            // Passes an empty remote alias map and empty cluster info, so only local indices are
            // searched. The data node count is passed as the basis for shard request concurrency.
            resolveAndSearch(
                    (SearchTask) task,
                    timeProvider,
                    request,
                    localIndices,
                    clusterState,
                    Collections.emptyMap(),
                    listener,
                    clusterState.getNodes().getDataNodes().size(),
                    SearchResponse.Clusters.EMPTY);

        }, listener::onFailure);
        // A null source skips the rewrite and continues immediately with null.
        if (searchRequest.source() == null) {
            rewriteListener.onResponse(searchRequest.source());
        } else {
            // The rewrite may complete asynchronously. Its clock returns the time provider's
            // absolute start millis, so every now-based value in the query resolves to the same
            // instant.
            Rewriteable.rewriteAndFetch(
                    searchRequest.source(),
                    searchJoinService.getRewriteContext(() -> (Long) ReflectionHelper.invoke(absoluteStartMillisMethod, timeProvider)),
                    rewriteListener
            );
        }
    }

    private void resolveAndSearch(
            SearchTask task,
            Object timeProvider,
            m searchJoinRequest,
            OriginalIndices localIndices,
            ClusterState clusterState,
            Map<String, AliasFilter> remoteAliasMap,
            ActionListener<SearchResponse> listener,
            int nodeCount,
            SearchResponse.Clusters clusters) {

        SearchRequest searchRequest = searchJoinRequest.searchRequest();

        // Throws if the cluster has a global read block, before any index is resolved.
        clusterState.blocks().globalBlockedRaiseException(ClusterBlockLevel.READ);
        // Resolve the concrete local indices
        Index[] indices = indexNameExpressionResolver.concreteIndices(clusterState, searchRequest.indicesOptions(), (Long) ReflectionHelper.invoke(absoluteStartMillisMethod, timeProvider), localIndices.indices());

        // Get the local aliases filters for our indices
        Map<String, AliasFilter> aliasFilter = (Map<String, AliasFilter>) ReflectionHelper.invoke(buildPerIndexAliasFilterMethod, transportSearchAction, searchRequest, clusterState, indices, remoteAliasMap);

        // A null routing result becomes an empty map; otherwise the map is wrapped read-only
        // before being handed to the async action.
        Map<String, Set<String>> routingMap = indexNameExpressionResolver.resolveSearchRouting(clusterState, searchRequest.routing(), searchRequest.indices());
        routingMap = routingMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(routingMap);

        // The names of the resolved concrete indices decide which of the request's shard targets
        // are kept. For example, if the indices resolve to a and b while the targets name a and c,
        // only the targets on a become shard iterators, and the targets on c are dropped without
        // an error.
        Set<String> indicesSet = Arrays.stream(indices).map(Index::getName).collect(Collectors.toSet());

        // Get the shards we need to search against from the join request's shard targets on these indices
        final GroupShardsIterator<ShardIterator> localShardsIterator = s.create(
                searchJoinRequest.shardTargets().keySet().stream()
                        .filter(searchShardTarget -> indicesSet.contains(searchShardTarget.getIndex()))
                        .collect(Collectors.toList())
        );

        // Turn them into search shard iterators for the local cluster
        final GroupShardsIterator<SearchShardIterator> shardIterators = (GroupShardsIterator<SearchShardIterator>) ReflectionHelper.invoke(
                mergeShardsIteratorsMethod,
                null,
                localShardsIterator,
                localIndices,
                ReflectionHelper.invoke(localClusterAliasMethod, searchRequest),
                Collections.emptyList()
        );

        // The shard limit is checked against the number of shard groups left after filtering by
        // the targets, not against all shards of the indices.
        ReflectionHelper.invoke(failIfOverShardCountLimitMethod, transportSearchAction, clusterService, shardIterators.size());
        // Index boosts are resolved by TransportSearchAction against the same cluster state used
        // above.
        Map<String, Float> concreteIndexBoosts = (Map<String, Float>) ReflectionHelper.invoke(resolveIndexBoostsMethod, transportSearchAction, searchRequest, clusterState);

        // optimize search type for cases where there is only one shard group to search on
        if (shardIterators.size() == 1) {
            // if we only have one group, then we always want Q_T_F, no need for DFS
            searchRequest.searchType(SearchType.QUERY_THEN_FETCH);
        }
        if (searchRequest.allowPartialSearchResults() == null) {
            // No user preference defined in search request - apply cluster service default
            searchRequest.allowPartialSearchResults(searchJoinService.defaultAllowPartialSearchResults());
        }
        // For suggest-only requests, only DFS_QUERY_THEN_FETCH is rewritten; every other search
        // type passes through this switch unchanged.
        if (searchRequest.isSuggestOnly()) {
            // disable request cache if we have only suggest
            searchRequest.requestCache(false);
            switch (searchRequest.searchType()) {
                case DFS_QUERY_THEN_FETCH:
                    // convert to Q_T_F if we have only suggest
                    searchRequest.searchType(SearchType.QUERY_THEN_FETCH);
                    break;
            }
        }

        // Invoked with a null receiver, passing the data node count computed in doExecute.
        ReflectionHelper.invoke(setMaxConcurrentShardRequestsMethod, null, searchRequest, nodeCount);

        // Always false on this path, so the pre-filter branch in executeAsyncSearch is never
        // reached from here.
        boolean preFilterSearchShards = false;
        executeAsyncSearch(
                task,
                searchJoinRequest,
                shardIterators,
                timeProvider,
                clusterState,
                clusterState.version(),
                Collections.unmodifiableMap(aliasFilter),
                concreteIndexBoosts,
                routingMap,
                listener,
                preFilterSearchShards,
                clusters
        );

    }

    private void executeAsyncSearch(
            SearchTask task,
            m searchJoinRequest,
            GroupShardsIterator<SearchShardIterator> shardIterators,
            Object timeProvider,
            ClusterState clusterState,
            long clusterStateVersion,
            Map<String, AliasFilter> aliasFilter,
            Map<String, Float> concreteIndexBoosts,
            Map<String, Set<String>> indexRoutings,
            ActionListener<SearchResponse> listener,
            boolean preFilter,
            SearchResponse.Clusters clusters
    ) {
        final SearchRequest searchRequest = searchJoinRequest.searchRequest();
        // Unlike the scroll action, which passes null, this r instance receives the request's
        // shardTargets() map.
        r searchTransportService = new r(
                transportService,
                searchJoinService,
                searchJoinRequest.shardTargets()
        );

        // Connections are looked up only among the nodes of the snapshot taken in doExecute.
        final DiscoveryNodes nodes = clusterState.nodes();
        BiFunction<String, String, Transport.Connection> connectionLookup = createConnectionLookup(
                transportService,
                nodes::get);

        // The async action runs its phases on the SEARCH thread pool executor.
        final Executor executor = threadPool.executor(ThreadPool.Names.SEARCH);
        // The exceptions thrown in this method reach listener.onFailure through the wrapped
        // rewrite continuation that called it.
        if (preFilter) {
            // Pre-filtering is not supported.
            throw new NotImplementedException("pre-filter search action is not supported by the Federate plugin");
        }
        else {
            // QUERY_AND_FETCH falls through to the query-then-fetch case, so both types build the
            // same action.
            switch (searchRequest.searchType()) {
                case DFS_QUERY_THEN_FETCH:
                    throw new NotImplementedException(SearchType.DFS_QUERY_THEN_FETCH + " search action is not supported by the Federate plugin");
                case QUERY_AND_FETCH:
                    // Just do the query on the shards.
                case QUERY_THEN_FETCH:
                    // Argument order must match the static constructor lookup, including the
                    // untyped timeProvider and the cluster state version, which is passed as a
                    // long.
                    Object searchAsyncAction = ReflectionHelper.newInstance(
                            searchQueryThenFetchConstructor,
                            logger,
                            searchTransportService,
                            connectionLookup,
                            aliasFilter,
                            concreteIndexBoosts,
                            indexRoutings,
                            searchPhaseController,
                            executor,
                            searchRequest,
                            listener,
                            shardIterators,
                            timeProvider,
                            clusterStateVersion,
                            task,
                            clusters
                            );

                    // start is invoked reflectively, and the response or failure is delivered to
                    // the listener held by the action.
                    ReflectionHelper.invoke(startMethod, searchAsyncAction);
                    return;
                // Any search type not listed above raises IllegalStateException naming that type.
                default:
                    throw new IllegalStateException("Unknown search type: [" + searchRequest.searchType() + "]");
            }

        }

    }

    /**
     * Returns a lookup that maps a node id to a transport connection and ignores the cluster
     * alias. An unknown id throws IllegalStateException; for example, id "x" missing from the
     * nodes yields "no node found for id: x".
     */
    static BiFunction<String, String, Transport.Connection> createConnectionLookup(
            TransportService transportService,
            Function<String, DiscoveryNode> localNodes) {

        return (clusterAlias, nodeId) -> {
            DiscoveryNode discoveryNode = localNodes.apply(nodeId);
            if (discoveryNode == null) {
                throw new IllegalStateException("no node found for id: " + nodeId);
            }

            return transportService.getConnection(discoveryNode);
        };
    }
}
