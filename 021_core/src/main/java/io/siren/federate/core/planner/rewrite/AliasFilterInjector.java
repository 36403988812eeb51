/*
 * Adds index alias filters to the query of each search node and filter node it visits. For every
 * concrete index of a node, it gathers the filters of the aliases the request went through, taken
 * either from index aliases or from data stream aliases. Each of these filters is limited to its
 * own index by an _index term. When at least one filter is found, indices without one are added as
 * bare _index terms, all entries are ORed, and the result becomes a filter clause next to the
 * node's original query. Nodes whose indices yield no alias filter keep their query unchanged.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.planner.PlannerServices;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.DataStream;
import org.elasticsearch.cluster.metadata.IndexAbstraction;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public class AliasFilterInjector implements NodeVisitor<Void> {
    private final PlannerServices esContext;

    public AliasFilterInjector(final PlannerServices esContext) {
        this.esContext = esContext;
    }

    /**
     * Both node kinds get the same treatment; the children's results are unused, and null is
     * returned because it is the only Void value.
     */
    @Override
    public Void visitSearchNode(final SearchNode searchRequestNode, final List<Void> list) {
        injectAliasFilters(searchRequestNode);
        return null;
    }

    @Override
    public Void visitFilterNode(final FilterNode searchRequestNode, final List<Void> list) {
        injectAliasFilters(searchRequestNode);
        return null;
    }

    public void injectAliasFilters(final SearchNode searchRequestNode) {
        // Alias filters collected over all indices; several of them are OR-ed together below
        Set<QueryBuilder> filters = new HashSet<>();
        // Indices that contributed no alias filter; they are used only if some other index did.
        Set<String> unfilteredIndices = new HashSet<>();
        BiConsumer<String, CompressedXContent> addFilter = (index, filter) -> {
            // Restrict the alias filter to the documents of its own index
            final QueryBuilder localFilter = new BoolQueryBuilder().filter(
                new TermQueryBuilder("_index", index)
            ).filter(
                QueryBuilders.wrapperQuery(filter.toString())
            );
            // Because each entry carries its own index term, entries from different indices never
            // collapse in the HashSet, while identical filters on the same index count once.
            filters.add(localFilter);
        };
        final String[] concreteIndices = searchRequestNode.getConcreteIndices();
        final ClusterState state = esContext.getClusterService().state();
        // Resolve all expressions to a set of indices
        final Set<String> originalIndices = esContext.getIndexNameResolver().resolveExpressions(
            state,
            searchRequestNode.getSearchRequest().indices()
        );
        final Map<String, IndexMetadata> indexMetadataMap = state.metadata().getIndices();
        for (String index: concreteIndices) {
            final IndexMetadata indexMetadata = indexMetadataMap.get(index);
            // Missing metadata is an error unless the request ignores unavailable indices, or allows
            // a wildcard that matched nothing; in that case the index is skipped and gets no alias
            // filter.
            if (indexMetadata == null) {
                if (!searchRequestNode.getSearchRequest().indicesOptions().ignoreUnavailable()
                        && !searchRequestNode.getSearchRequest().indicesOptions().allowNoIndices()) {
                    throw new IllegalStateException("No index metadata for " + index);
                }
                continue;
            }
            final IndexAbstraction indexAbstraction = state.metadata().getIndicesLookup().get(index);
            final DataStream dataStream = indexAbstraction.getParentDataStream();
            // Set size before this index is processed; if the size is unchanged afterwards, the
            // index added no filter and is recorded as unfiltered.
            final int filterCount = filters.size();
            if (dataStream == null) {
                final Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
                // Some alias metadata but might not be a filtering alias or anything
                final String[] matchingAliases = esContext.getIndexNameResolver().filteringAliases(
                    esContext.getClusterService().state(),
                    index,
                    originalIndices
                );
                // A null result adds nothing for this index, and matched aliases that do not
                // require filtering add nothing either.
                if (matchingAliases != null) {
                    for (String alias : matchingAliases) {
                        if (aliases.get(alias).filteringRequired()) {
                            addFilter.accept(index, aliases.get(alias).filter());
                        }
                    }
                }
            } else {
                /*
                    For the data streams we go over the data stream aliases the request went
                        through, unless the stream itself was requested.
                 */
                state.metadata().dataStreamAliases().values().stream().filter(
                    dataStreamAlias -> originalIndices.contains(dataStreamAlias.getName())
                        && !originalIndices.contains(dataStream.getName())
                ).map(
                    dataStreamAlias -> dataStreamAlias.getFilter(dataStream.getName())
                ).filter(
                    Objects::nonNull
                ).forEach(
                    filter -> addFilter.accept(index, filter)
                );
            }
            if (filters.size() == filterCount) {
                unfilteredIndices.add(index);
            }
        }
        // Example: index a with alias filter F and index b with none give {bool(_index=a, F),
        // _index=b}. Two entries take the should branch below, so b keeps all of its documents
        // while a is limited to F. If no index has a filter, the unfiltered indices add nothing
        // and the query stays as it is.
        if (filters.size() >= 1) {
            // Indices without an alias filter keep all of their documents.
            for (String unfilteredIndex : unfilteredIndices) {
                filters.add(new TermQueryBuilder("_index", unfilteredIndex));
            }
            BoolQueryBuilder uberBob = new BoolQueryBuilder();
            // The original query, if there is one, stays a must clause so it still scores, while
            // the alias filters go in filter context.
            if (searchRequestNode.getSearchRequest().source().query() != null) {
                uberBob.must(searchRequestNode.getSearchRequest().source().query());
            }
            if (filters.size() > 1) {
                // A bool with only should clauses matches when at least one of them does, so each
                // document must satisfy the entry for its own index.
                BoolQueryBuilder bob = new BoolQueryBuilder();
                for (QueryBuilder filter: filters) {
                    bob.should(filter);
                }
                uberBob.filter(bob);
            } else {
                // Reached when there is one entry and no unfiltered index, for example a single
                // index whose matched aliases share one filter.
                uberBob.filter(filters.iterator().next());
            }
            searchRequestNode.getSearchRequest().source().query(uberBob);
        }
    }
}
