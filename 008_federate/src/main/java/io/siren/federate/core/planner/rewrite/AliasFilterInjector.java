/*
 * Narrows the query of search-request and join plan nodes so that each concrete index matches only
 * the documents allowed by the filtering aliases or data stream aliases named in the request. Both
 * visit methods hand the node to injectFilters. It resolves the node's index expressions against
 * the current cluster state, builds one index-scoped filter per alias filter, and adds a plain
 * index term for each index without one. The combined filter is attached to the existing query;
 * when no filter is found, the request is left as it was.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.util.ClusterIndexes;
import io.siren.federate.core.planner.PlannerContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.DataStream;
import org.elasticsearch.cluster.metadata.DataStreamAlias;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class AliasFilterInjector implements PlanVisitor<Void> {

    /**
     * Supplies the cluster service and the index name resolver used to read cluster state and to
     * match aliases.
     */
    private final PlannerContext esContext;

    public AliasFilterInjector(PlannerContext esContext) {
        this.esContext = esContext;
    }


    /**
     * Child results are ignored and null is returned; the node's request is changed in place.
     */
    @Override
    public Void visit(SearchRequestNode searchRequestNode, List<Void> list) {
        injectFilters(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(JoinNode searchRequestNode, List<Void> list) {
        injectFilters(searchRequestNode);
        return null;
    }

    /**
     * Returns the filters of the requested data stream aliases of the data stream. None is returned
     * when the stream itself, or an alias without a filter for it, is requested.
     */
    public static List<CompressedXContent> requestedDataStreamFilters(ClusterState state, Set<String> originalIndices,
                                                                      DataStream dataStream) {
        // Naming the stream itself exposes all its documents, so no filter applies even if an
        // alias with a filter is also requested.
        if (originalIndices.contains(dataStream.getName())) {
            return List.of();
        }
        List<CompressedXContent> filters = new ArrayList<>();
        for (DataStreamAlias dataStreamAlias : state.metadata().dataStreamAliases().values()) {
            if (originalIndices.contains(dataStreamAlias.getName()) && dataStreamAlias.getDataStreams().contains(dataStream.getName())) {
                CompressedXContent filter = dataStreamAlias.getFilter(dataStream.getName());
                // An alias that reaches this stream without a filter also exposes every document,
                // so one such alias cancels the filters of all other requested aliases. Example:
                // requested aliases a1 with filter F and a2 without one give an empty list.
                if (filter == null) {
                    return List.of();
                }
                filters.add(filter);
            }
        }
        return filters;
    }

    public void injectFilters(SearchRequestNode searchRequestNode) {
        // If ClusterIndexes.hasIndex reports true for any requested name, the whole request is
        // left unchanged, even for the other names; a null indices array skips this check.
        if(searchRequestNode.getSearchRequest().indices() != null) {
            for(String index : searchRequestNode.getSearchRequest().indices()) {
                if(ClusterIndexes.hasIndex(esContext.getClusterService(), index) == true) {
                    return;
                }
            }
        }
        Set<QueryBuilder> filters = new HashSet<>();
        Set<String> unfilteredIndices = new HashSet<>();
        // Pairs the alias filter with a term on _index so it restricts only the documents of that
        // one concrete index.
        BiConsumer<String, CompressedXContent> addFilter = (indexName, filterSource) -> {
            QueryBuilder localFilter = new BoolQueryBuilder()
                    .filter(new TermQueryBuilder("_index", indexName))
                    .filter(QueryBuilders.wrapperQuery(filterSource.toString()));
            filters.add(localFilter);

        };
        String[] concreteIndices = searchRequestNode.getResolvedIndices();
        ClusterState state = esContext.getClusterService().state();
        Set<String> originalIndices = esContext.getIndexNameResolver().resolveExpressions(state, searchRequestNode.getSearchRequest().indices());
        Map<String, IndexMetadata> indexMetadataMap = state.metadata().getIndices();
        for (String index : concreteIndices) {
            IndexMetadata indexMetadata = indexMetadataMap.get(index);
            if (indexMetadata == null) {

                // Indices without metadata are skipped only when the request ignores unavailable
                // indices, or allows a wildcard that matched nothing.
                if (searchRequestNode.getSearchRequest().indicesOptions().ignoreUnavailable()
                        || searchRequestNode.getSearchRequest().indicesOptions().allowNoIndices()) {
                } else {
                    throw new IllegalStateException("No index metadata for " + index);
                }
            } else {
                // Size before this index is handled; if no filter is added by the end of this
                // branch, the index counts as unfiltered.
                int filterCount = filters.size();
                DataStream dataStream = state.metadata().getIndicesLookup().get(index).getParentDataStream();
                if (dataStream != null) {
                    requestedDataStreamFilters(state, originalIndices, dataStream)
                            .forEach(filterSource -> addFilter.accept(index, filterSource));

                } else {
                    Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
                    String[] matchingAliases = esContext.getIndexNameResolver().filteringAliases(esContext.getClusterService().state(), index, originalIndices);
                    // A null result means no requested alias filters this index; aliases whose
                    // filter is not required are passed over.
                    if (matchingAliases != null) {
                        for (String alias : matchingAliases) {
                            if (aliases.get(alias).filteringRequired()) {
                                addFilter.accept(index, aliases.get(alias).filter());
                            }
                        }
                    }
                }
                if (filters.size() == filterCount) {
                    unfilteredIndices.add(index);
                }

            }
        }
        // Example: index a with alias filter F and index b with none give should[bool(_index=a,
        // F), term(_index=b)], so b's documents still match while a's are limited to F.
        if (filters.size() >= 1) {
            // Indices without an alias filter keep all of their documents.
            for (String unfilteredIndex : unfilteredIndices) {
                filters.add(new TermQueryBuilder("_index", unfilteredIndex));
            }
            BoolQueryBuilder uberBob = new BoolQueryBuilder();

            // The existing query, if any, becomes a must clause, so it still scores documents
            // while the alias filters only restrict them.
            if (searchRequestNode.getSearchRequest().source().query() != null) {
                uberBob.must(searchRequestNode.getSearchRequest().source().query());
            }

            // A bool holding only should clauses, used as a filter, must match at least one of
            // them, so a document passes when any index-scoped filter does.
            if (filters.size() > 1) {
                BoolQueryBuilder bob = new BoolQueryBuilder();
                for (QueryBuilder filter : filters) {
                    bob.should(filter);
                }
                uberBob.filter(bob);
            } else {
                uberBob.filter(filters.iterator().next());
            }
            searchRequestNode.getSearchRequest().source().query(uberBob);
        }
    }
}
