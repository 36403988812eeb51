/*
 * Declares the federated search action and implements its transport side, which runs a
 * query-then-fetch search over shard contexts already named in the request. The flow mirrors
 * Elasticsearch's own search action. doExecute calls executeSearch, which fixes the start time and
 * rewrites the source asynchronously. resolveAndSearch then resolves indices, alias filters,
 * routing and boosts, and picks shards from the request's context ids. runSearchAsync builds the
 * query-then-fetch async action and starts it. Package-private search classes and methods are
 * reached by reflection. Remote clusters take no part, since the remote alias map and cluster
 * summary are empty.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.reflection.ReflectionAccessor;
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
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionType;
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
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.query.Rewriteable;
import org.elasticsearch.search.SearchJoinService;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportService;

public class FederateSearchAction extends ActionType<SearchResponse> {

    /**
     * Singleton whose NAME is also the action name the transport action registers under.
     */
    public static final FederateSearchAction INSTANCE = new FederateSearchAction();
    public static final String NAME = "indices:data/read/federate/search";

    private FederateSearchAction() {
        super(NAME);
    }

    public Writeable.Reader<SearchResponse> getResponseReader() {
        return SearchResponse::new;
    }

    /**
     * The transport action that runs a search join: a query-then-fetch search on the shard contexts
     * named in the request.
     */
    public static class TransportAction extends HandledTransportAction<FederateSearchJoinRequest, SearchResponse> {

        private final ClusterService clusterService;
        private final SearchJoinService searchJoinService;
        private final SearchTransportService searchTransportService;
        private final TransportSearchAction transportSearchAction;
        private final SearchPhaseController searchPhaseController;
        private final TransportService transportService;
        private final ThreadPool threadPool;
        private final IndexNameExpressionResolver indexNameExpressionResolver;
        private final NamedWriteableRegistry namedWriteableRegistry;
        /**
         * Constructor of the package-private SearchTimeProvider, taking absolute start millis,
         * relative start nanos and a nanosecond clock; its class also types the time-provider
         * parameter of the async action constructor below.
         */
        private final static Constructor SEARCH_TIME_PROVIDER_CONSTRUCTOR = ReflectionAccessor.getConstructor("org.elasticsearch.action.search.TransportSearchAction$SearchTimeProvider", long.class, long.class, LongSupplier.class);
        /**
         * Constructor of the package-private query-then-fetch async action. runSearchAsync passes
         * its arguments positionally, so they must follow these parameter types in this order.
         */
        private final static Constructor QUERY_THEN_FETCH_ASYNC_ACTION_CONSTRUCTOR = ReflectionAccessor.getConstructor("org.elasticsearch.action.search.SearchQueryThenFetchAsyncAction",
            Logger.class, SearchTransportService.class, BiFunction.class,
            Map.class, Map.class, Map.class,
            SearchPhaseController.class, Executor.class,
            SearchRequest.class, ActionListener.class,
            GroupShardsIterator.class, SEARCH_TIME_PROVIDER_CONSTRUCTOR.getDeclaringClass(),
            long.class, SearchTask.class, SearchResponse.Clusters.class);
        /**
         * Reads a time provider's absolute start; used both for index resolution and for the
         * rewrite context, so both see the same start time.
         */
        private final static Method GET_ABSOLUTE_START_MILLIS = ReflectionAccessor.getMethod(SEARCH_TIME_PROVIDER_CONSTRUCTOR.getDeclaringClass(), "getAbsoluteStartMillis");
        private final static Method GET_OR_CREATE_ABSOLUTE_START_MILLIS = ReflectionAccessor.getMethod(SearchRequest.class, "getOrCreateAbsoluteStartMillis");

        private final static Method GET_LOCAL_CLUSTER_ALIAS = ReflectionAccessor.getMethod(SearchRequest.class, "getLocalClusterAlias");
        /**
         * Handles on TransportSearchAction helpers, so alias filters, shard merging, the
         * shard-count limit and index boosts are computed by Elasticsearch's own code.
         */
        private final static Method BUILD_PER_INDEX_ALIAS_FILTER = ReflectionAccessor.getMethod(TransportSearchAction.class, "buildPerIndexAliasFilter", SearchRequest.class, ClusterState.class, Index[].class, Map.class);
        private final static Method MERGE_SHARDS_ITERATORS = ReflectionAccessor.getMethod(TransportSearchAction.class, "mergeShardsIterators", GroupShardsIterator.class, OriginalIndices.class, String.class, List.class);
        private final static Method FAIL_IF_OVER_SHARD_COUNT_LIMIT = ReflectionAccessor.getMethod(TransportSearchAction.class, "failIfOverShardCountLimit", ClusterService.class, int.class);
        private final static Method RESOLVE_INDEX_BOOSTS = ReflectionAccessor.getMethod(TransportSearchAction.class, "resolveIndexBoosts", SearchRequest.class, ClusterState.class);
        /**
         * The async action does nothing until this start method is invoked on it.
         */
        private final static Method START = ReflectionAccessor.getMethod("org.elasticsearch.action.search.AbstractSearchAsyncAction", "start");


        @Inject
        public TransportAction(final TransportService transportService,
                                    final SearchJoinService searchJoinService,
                                    final ThreadPool threadPool,
                                    final TransportSearchAction transportSearchAction,
                                    final SearchTransportService searchTransportService,
                                    final IndexNameExpressionResolver indexNameExpressionResolver,
                                    final NamedWriteableRegistry namedWriteableRegistry,
                                    final ClusterService clusterService,
                                    final ActionFilters actionFilters,
                                    final SearchPhaseController searchPhaseController) {

            // The name matches FederateSearchAction.NAME, and the Supplier cast picks the
            // constructor that creates requests with the no-arg constructor. Shard-level transport
            // handlers are registered before the fields are set.
            super("indices:data/read/federate/search", transportService, actionFilters, (Supplier<FederateSearchJoinRequest>) FederateSearchJoinRequest::new);
            FederateSearchTransportService.register(transportService, clusterService, searchJoinService);
            this.transportService = transportService;
            this.searchTransportService = searchTransportService;
            this.searchPhaseController = searchPhaseController;
            this.transportSearchAction = transportSearchAction;
            this.clusterService = clusterService;
            this.searchJoinService = searchJoinService;
            this.threadPool = threadPool;
            this.indexNameExpressionResolver = indexNameExpressionResolver;
            this.namedWriteableRegistry = namedWriteableRegistry;
        }

        protected void executeSearch(final Task task, FederateSearchJoinRequest request, final ActionListener<SearchResponse> listener) {
            SearchRequest searchRequest = request.getSearchRequest();
            // Relative start for the time provider; elapsed times are measured against it with
            // System::nanoTime.
            long relativeStartNanos = System.nanoTime();
            Object timeProvider =
                ReflectionAccessor.newInstance(SEARCH_TIME_PROVIDER_CONSTRUCTOR,
                    ReflectionAccessor.invoke(GET_OR_CREATE_ABSOLUTE_START_MILLIS, searchRequest),
                    relativeStartNanos,
                    (LongSupplier)System::nanoTime);
            // Runs once rewriting is done; ActionListener.wrap sends any exception thrown here,
            // including failures while resolving or starting the search, to listener.onFailure.
            ActionListener<SearchSourceBuilder> rewriteListener = ActionListener.wrap(source -> {
                if (source != searchRequest.source()) {
                    // only set it if it changed
                    searchRequest.source(source);
                }
                // All requested indices are treated as local; no split by cluster alias is made.
                final OriginalIndices localIndices = new OriginalIndices(searchRequest.indices(), searchRequest.indicesOptions());
                final ClusterState clusterState = clusterService.state();
                resolveAndSearch((SearchTask) task, timeProvider, request, localIndices, clusterState,
                    Collections.emptyMap(), listener, SearchResponse.Clusters.EMPTY);
            }, listener::onFailure);
            // With no source there is nothing to rewrite, so the listener is called directly with
            // null and the source stays null.
            if (searchRequest.source() == null) {
                rewriteListener.onResponse(searchRequest.source());
            } else {
                // The rewrite may fetch data asynchronously; its now supplier reads the time
                // provider's absolute start, matching the time later used for index resolution.
                Rewriteable.rewriteAndFetch(
                    searchRequest.source(),
                    searchJoinService.getRewriteContext(() -> (Long)ReflectionAccessor.invoke(GET_ABSOLUTE_START_MILLIS, timeProvider)),
                    rewriteListener);
            }
        }

        private void resolveAndSearch(SearchTask task, Object timeProvider, FederateSearchJoinRequest searchJoinRequest,
                                      OriginalIndices localIndices, ClusterState clusterState,
                                      Map<String, AliasFilter> remoteAliasMap, ActionListener<SearchResponse> listener,
                                      SearchResponse.Clusters clusters) {
            SearchRequest searchRequest = searchJoinRequest.getSearchRequest();
            // A global read block throws here, and the exception reaches the listener through the
            // wrap above.
            clusterState.blocks().globalBlockedRaiseException(ClusterBlockLevel.READ);
            // Resolves names, aliases and patterns to concrete indices with the request's options,
            // using the fixed start time for date math.
            Index[] indices = indexNameExpressionResolver.concreteIndices(clusterState, searchRequest.indicesOptions(),
                (Long)ReflectionAccessor.invoke(GET_ABSOLUTE_START_MILLIS, timeProvider), localIndices.indices());
            // remoteAliasMap is empty on the shown path, so only local alias filters are built.
            Map<String, AliasFilter> aliasFilter = ReflectionAccessor.invoke(BUILD_PER_INDEX_ALIAS_FILTER, transportSearchAction, searchRequest, clusterState, indices, remoteAliasMap);
            Map<String, Set<String>> routingMap = indexNameExpressionResolver.resolveSearchRouting(clusterState, searchRequest.routing(), searchRequest.indices());
            // A null routing result becomes an empty map; otherwise it is wrapped read-only.
            routingMap = routingMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(routingMap);
            // Keeps only context-id targets in resolved indices. Example: context ids for shards
            // of indices a and b, with a request resolving only to a, leave just a's targets.
            Set<String> indicesSet = Arrays.stream(indices).map(Index::getName).collect(Collectors.toSet());
            GroupShardsIterator<ShardIterator> localShardsIterator = ShardIterators.fromTargets(
                searchJoinRequest.getContextIds().keySet().stream().
            filter(searchShardTarget -> indicesSet.contains(searchShardTarget.getIndex())).collect(Collectors.toList()));
            // The helper is static, so the target is null; the empty list means no remote shard
            // iterators are merged in.
            GroupShardsIterator<SearchShardIterator> shardIterators = ReflectionAccessor.invoke(MERGE_SHARDS_ITERATORS, null,
                localShardsIterator, localIndices, ReflectionAccessor.invoke(GET_LOCAL_CLUSTER_ALIAS, searchRequest),
                Collections.emptyList());
            // Rejects the search before any shard request if the merged group count exceeds the
            // cluster's shard-count limit.
            ReflectionAccessor.invoke(FAIL_IF_OVER_SHARD_COUNT_LIMIT, transportSearchAction, clusterService, shardIterators.size());

            // optimize search type for cases where there is only one shard group to search on
            Map<String, Float> concreteIndexBoosts = ReflectionAccessor.invoke(RESOLVE_INDEX_BOOSTS, transportSearchAction, searchRequest, clusterState);
            // A DFS request with one group is switched here, while with two or more groups it
            // reaches runSearchAsync unchanged and is rejected there.
            if (shardIterators.size() == 1) {
                // a single group always uses Q_T_F
                searchRequest.searchType(SearchType.QUERY_THEN_FETCH);
            }
            if (searchRequest.allowPartialSearchResults() == null) {
                // No preference defined in search request - apply the service default
                searchRequest.allowPartialSearchResults(searchJoinService.defaultAllowPartialSearchResults());
            }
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

            // Fixed to false, so runSearchAsync's pre-filter branch is not taken from this path.
            final boolean preFilterSearchShards = false;
            runSearchAsync(task, searchJoinRequest, shardIterators, timeProvider, clusterState, clusterState.version(),
                Collections.unmodifiableMap(aliasFilter), concreteIndexBoosts, routingMap, listener, preFilterSearchShards, clusters);
        }

        private void runSearchAsync(SearchTask task, FederateSearchJoinRequest searchJoinRequest,
                                    GroupShardsIterator<SearchShardIterator> shardIterators,
                                    Object timeProvider, ClusterState clusterState,
                                    long clusterStateVersion, Map<String, AliasFilter> aliasFilter,
                                    Map<String, Float> concreteIndexBoosts,
                                    Map<String, Set<String>> indexRoutings,
                                    ActionListener<SearchResponse> listener, boolean preFilter,
                                    SearchResponse.Clusters clusters) {
            final SearchRequest searchRequest = searchJoinRequest.getSearchRequest();
            // A per-search transport service bound to the request's context ids, handed to the
            // async action in place of the injected one.
            final FederateSearchTransportService searchTransportService = new FederateSearchTransportService(
                transportService, searchJoinService, searchJoinRequest.getContextIds(), namedWriteableRegistry);
            final DiscoveryNodes nodes = clusterState.nodes();
            // Connections are resolved by node id among the cluster state's nodes.
            BiFunction<String, String, Transport.Connection> connectionLookup = connectionLookup(transportService, nodes::get);
            // Shard responses are handled on the search thread pool.
            final Executor executor = threadPool.executor(ThreadPool.Names.SEARCH);
            if (preFilter) {
                throw new NotImplementedException("pre-filter search action is not supported by the Federate plugin");
            } else {
                final Object searchAsyncAction;
                switch (searchRequest.searchType()) {
                    case DFS_QUERY_THEN_FETCH:
                        throw new NotImplementedException(SearchType.DFS_QUERY_THEN_FETCH + " search action is not supported by the Federate plugin");
                    case QUERY_THEN_FETCH:
                        // Arguments follow the declared parameter order of
                        // QUERY_THEN_FETCH_ASYNC_ACTION_CONSTRUCTOR, with timeProvider as the
                        // SearchTimeProvider instance.
                        searchAsyncAction = ReflectionAccessor.newInstance(QUERY_THEN_FETCH_ASYNC_ACTION_CONSTRUCTOR,
                            logger, searchTransportService, connectionLookup,
                            aliasFilter, concreteIndexBoosts, indexRoutings,
                            searchPhaseController, executor, searchRequest, listener,
                            shardIterators, timeProvider, clusterStateVersion, task, clusters);
                        break;
                    default:
                        throw new IllegalStateException("Unknown search type: [" + searchRequest.searchType() + "]");
                }
                // From here, results and failures reach listener through the async action.
                ReflectionAccessor.invoke(START, searchAsyncAction);
            }
        }

        /**
         * The returned lookup ignores the cluster alias and resolves the node id through
         * localNodes; an unknown id throws IllegalStateException instead of yielding a null
         * connection.
         */
        static BiFunction<String, String, Transport.Connection> connectionLookup(TransportService transportService,
                                                                                 Function<String, DiscoveryNode> localNodes) {
            return (clusterAlias, nodeId) -> {
                DiscoveryNode discoveryNode = localNodes.apply(nodeId);
                if (discoveryNode == null) {
                    throw new IllegalStateException("no node found for id: " + nodeId);
                }
                return transportService.getConnection(discoveryNode);
            };
        }


        @Override
        protected void doExecute(Task task, FederateSearchJoinRequest request, ActionListener<SearchResponse> listener) {
            // The task arrives as a SearchTask because FederateSearchJoinRequest.createTask
            // delegates to the search request, and resolveAndSearch casts it.
            executeSearch(task, request, listener);
        }
    }
}
