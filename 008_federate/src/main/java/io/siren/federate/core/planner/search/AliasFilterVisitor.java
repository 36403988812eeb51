/*
 * Restricts each plan node's query to the documents its alias filters allow. For each concrete
 * index of a node, it gathers the filters of the filtering aliases the request matched, or the
 * data stream alias filters for backing indices. It pairs each filter with a term query on that
 * index and adds a plain term query for every index that got no filter. The node's root BoolClause
 * is then rewritten so the original query must match together with one of those per-index
 * alternatives. It reads the concrete indices set on the node by earlier steps and changes the
 * node's expression tree in place.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.plan.AbstractQuery;
import io.siren.federate.core.planner.plan.BoolClause;
import io.siren.federate.core.planner.plan.QueryOperandNode;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.rewrite.AliasFilterInjector;
import io.siren.federate.core.util.ClusterIndexes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.elasticsearch.cluster.metadata.IndexAbstraction;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.index.query.QueryBuilders;

public class AliasFilterVisitor implements NodeVisitor<Void> {
    private final PlannerContext context;

    public AliasFilterVisitor(final PlannerContext esContext) {
        this.context = esContext;
    }

    @Override
    public Void visit(PlanNodeImpl searchRequestNode, List<Void> list) {
        expandAliasFilters(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(JoinRequestNode searchRequestNode, List<Void> list) {
        expandAliasFilters(searchRequestNode);
        return null;
    }

    public void expandAliasFilters(final PlanNodeImpl searchRequestNode) {
        // If hasIndex holds for any requested index expression, the node is left untouched and no
        // filter is added.
        if (searchRequestNode.getSearchRequest().indices() != null) {
            for(final var index: searchRequestNode.getSearchRequest().indices()) {
                if (ClusterIndexes.hasIndex(context.getClusterService(), index))
                    return;
            }
        }
        // Get all the indices
        final Set<TreeNode> filters = new HashSet<>();
        final Set<String> unfilteredIndices = new HashSet<>();
        // Each filter becomes a pair (_index = indexName AND filter), so a filter only restricts
        // the documents of the index whose alias defined it.
        BiConsumer<String, CompressedXContent> addFilter = (indexName, filter) -> filters.add(buildAliasFilter(indexName, filter));
        final var concreteIndices = searchRequestNode.getIndices();
        final var state = context.getClusterService().state();
        // Alias filters are looked up against the request's own expressions resolved here, not
        // only against the concrete names already on the node.
        final var originalIndices = context.getIndexNameResolver().resolveExpressions(state, searchRequestNode.getSearchRequest().indices());
        final var indexMetadataMap = state.metadata().getIndices();

        for(final var index: concreteIndices) {
            final var indexMetadata = indexMetadataMap.get(index);
            if (indexMetadata == null) {
                // Missing metadata is tolerated with ignoreUnavailable, or with allowNoIndices for a
                // wildcard that matched nothing; otherwise planning fails for the whole node.
                if (!searchRequestNode.getSearchRequest().indicesOptions().ignoreUnavailable()
                        && !searchRequestNode.getSearchRequest().indicesOptions().allowNoIndices()) {
                    throw new IllegalStateException("No index metadata for " + index);
                }
            } else {
                final IndexAbstraction indexAbstraction = state.metadata().getIndicesLookup().get(index);
                final var dataStream = indexAbstraction.getParentDataStream();
                // Size before this index is processed; if it has not grown afterwards, this index
                // contributed no filter and is recorded as unfiltered.
                final int filterCount = filters.size();
                // Check for alias filters on the data stream
                if (dataStream != null) {
                    // Backing indices of a data stream take their filters from the requested data
                    // stream aliases of that stream.
                    AliasFilterInjector.requestedDataStreamFilters(state, originalIndices, dataStream)
                        .forEach(filter -> addFilter.accept(index, filter));
                } else {
                    final var aliases = indexMetadata.getAliases();
                    final var matchingAliases = context.getIndexNameResolver().filteringAliases(context.getClusterService().state(), index, originalIndices);
                    // A null result means no filtering alias applies to this index, so it falls
                    // through to the unfiltered set.
                    if (matchingAliases != null) {
                        for(final var alias: matchingAliases) {
                            // Only aliases that carry a filter contribute; a plain alias adds
                            // nothing.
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
        // With no filter at all, the query is left exactly as is. Otherwise every unfiltered index
        // needs its own catch-all alternative, or its documents would fail the combined
        // disjunction. For indices a (alias filter f) and b (no filter), the node ends up with
        // original AND ((_index:a AND f) OR _index:b).
        if (filters.size() >= 1) {
            // Indices without an alias filter keep all of their documents.
            for (final var unfilteredIndex : unfilteredIndices) {
                filters.add(new QueryOperandNode(QueryBuilders.termQuery("_index", unfilteredIndex)));
            }
            applyAliasFilters(searchRequestNode.getExpressionNode(), filters);
        }
    }

    /**
     * Builds the MUST/MUST pair that limits one alias filter to one index; the filter source is
     * passed as its serialized string inside a wrapper query.
     */
    private AbstractQuery.BoolQuery buildAliasFilter(final String index, final CompressedXContent filter) {
        // Wrap the index to force per-index filtering
        final BoolClause indexFilter = new BoolClause(BoolClause.Occur.MUST, false);
        indexFilter.setQuery(new QueryOperandNode(QueryBuilders.termQuery("_index", index)));

        final BoolClause aliasFilter = new BoolClause(BoolClause.Occur.MUST, false);
        aliasFilter.setQuery(new QueryOperandNode(QueryBuilders.wrapperQuery(filter.toString())));

        final AbstractQuery.BoolQuery booleanOp = new AbstractQuery.BoolQuery();
        booleanOp.addChild(indexFilter);
        booleanOp.addChild(aliasFilter);

        return  booleanOp;
    }

    /**
     * Replaces the root clause's query with a bool of two MUST clauses: the previous query, and a
     * bool of SHOULD clauses holding one alternative per filter. Only a BoolClause root is
     * accepted; any other node type throws.
     */
    private void applyAliasFilters(TreeNode expressionTree, Set<TreeNode> filters) {
        if (expressionTree instanceof BoolClause unaryOp) {
            final AbstractQuery.BoolQuery filterClauses = new AbstractQuery.BoolQuery();
            for(final var filter : filters) {
                final BoolClause filterClause = new BoolClause(BoolClause.Occur.SHOULD, false);
                filterClause.setQuery(filter);
                filterClauses.addChild(filterClause);
            }
            final BoolClause originalQuery = new BoolClause(BoolClause.Occur.MUST, false);
            originalQuery.setQuery(unaryOp.getQuery());

            final BoolClause aliasFilters = new BoolClause(BoolClause.Occur.MUST, false);
            aliasFilters.setQuery(filterClauses);

            final AbstractQuery.BoolQuery uberBoolOp = new AbstractQuery.BoolQuery();
            uberBoolOp.addChild(originalQuery);
            uberBoolOp.addChild(aliasFilters);

            unaryOp.setQuery(uberBoolOp);
        } else {
            throw new IllegalArgumentException("Unexpected expression tree node: " + expressionTree.getClass().getSimpleName());
        }
    }
}
