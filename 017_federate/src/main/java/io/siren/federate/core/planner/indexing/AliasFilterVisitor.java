/*
 * Rewrites each search node's expression tree so that documents from each concrete index must pass
 * that index's alias filters. Both visit methods route to applyAliasFilters. It first gives up if
 * any requested name matches NameMatcher. It then takes the concrete indices from the
 * point-in-time context id when one is set, or else from the node's concrete indices. It builds
 * one index-plus-filter group per filtering alias and one index-only group for each index without
 * a filter. When any filter group exists, addFilterClauses makes the original query and the OR of
 * all groups both required under the root clause.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.rewrite.BoolClause;
import io.siren.federate.core.planner.rewrite.CompoundNode;
import io.siren.federate.core.planner.rewrite.ExpressionNode;
import io.siren.federate.core.planner.rewrite.QueryOperand;
import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.util.NameMatcher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Applies index-alias filters directly onto the plan tree. If an index is targeted using
 * an alias that has a filter, the filter is applied onto the corresponding search node.
 * If multiple aliases with a filter are provided, all filters are applied with a boolean
 * OR. If one of the requested indices is matched by {@link NameMatcher}, no alias filter is applied.
 */
public class AliasFilterVisitor implements PlanVisitor<Void> {
    /**
     * Supplies the cluster service, the index name resolver and the named writeable registry used
     * while filtering.
     */
    private final EsContext callContext;

    public AliasFilterVisitor(EsContext esContext) {
        this.callContext = esContext;
    }

    /**
     * Both node kinds get identical treatment; child results are ignored and nothing is returned.
     */
    @Override
    public Void visit(SearchPlanNode searchRequestNode, List<Void> children) {
        applyAliasFilters(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(GroupNode searchRequestNode, List<Void> children) {
        applyAliasFilters(searchRequestNode);
        return null;
    }

    /**
     * Looks at index alias filters
     * Propagate as a filter at the top of the query if alias filters are found
     */
    public void applyAliasFilters(SearchPlanNode searchRequestNode) {
        // A null indices array skips the NameMatcher check and filtering goes ahead.
        if (searchRequestNode.getSearchRequest().indices() != null) {
            for (String index : searchRequestNode.getSearchRequest().indices()) {
                // A single matching name is enough to leave the whole node unfiltered.
                if (NameMatcher.matches(callContext.getClusterService(), index)) {
                    return;
                }
            }
        }
        // filters gathers one group per index and filtering alias; unfilteredIndices gathers
        // indices that contributed no group.
        Set<CompoundNode.BoolGroup> filters = new HashSet<>();
        Set<String> unfilteredIndices = new HashSet<>();
        String[] concreteIndices;
        // With a point in time, indices are read from the decoded search context id rather than
        // from the node's resolved names.
        if (searchRequestNode.getSearchRequest().pointInTimeBuilder() == null) {
            concreteIndices = searchRequestNode.getConcreteIndices();
        } else {
            concreteIndices = searchRequestNode.getSearchRequest().pointInTimeBuilder()
                    .getSearchContextId(callContext.getNamedWriteableRegistry()).getActualIndices();
        }
        // The requested expressions resolved against cluster state; filteringAliases uses them to
        // pick which aliases of an index the request actually went through.
        Set<String> originalIndices = callContext.getIndexNameExpressionResolver().resolveExpressions(
            callContext.getClusterService().state(), searchRequestNode.getSearchRequest().indices());
        Map<String, IndexMetadata> indexMetadataMap = callContext.getClusterService().state().metadata().getIndices();

        for (String index : concreteIndices) {
            IndexMetadata indexMetadata = indexMetadataMap.get(index);
            // A name absent from cluster metadata has no alias filter to apply and is skipped.
            if (indexMetadata == null) {
                continue;
            }
            // The size is recorded so that an unchanged size after the alias loop marks this index
            // as unfiltered.
            int filterCount = filters.size();
            Map<String, AliasMetadata> aliases = indexMetadata.getAliases();
            String[] matchingAliases = callContext.getIndexNameExpressionResolver()
                .filteringAliases(callContext.getClusterService().state(), index, originalIndices);
            // A null result means no alias applies to this index, so it counts as unfiltered.
            if (matchingAliases != null) {
                for(String alias: matchingAliases) {
                    // Only aliases whose metadata requires filtering contribute, and each filter
                    // is tied to this index by buildAliasFilter.
                    if (aliases.get(alias).filteringRequired()) {
                        CompressedXContent filter = aliases.get(alias).filter();
                        filters.add(buildAliasFilter(index, filter));
                    }
                }
            }
            if (filters.size() == filterCount) {
                unfilteredIndices.add(index);
            }
        }
        // With no alias filter at all, the expression tree is left unchanged.
        if (filters.size() >= 1) {
            // Indices without an alias filter keep all of their documents.
            for (String unfilteredIndex : unfilteredIndices) {
                // Each unfiltered index gets a group holding only an _index term. Example: index a
                // has alias filter f and index b has none, giving the ORed groups (_index:a AND f)
                // and (_index:b).
                BoolClause indexFilter = new BoolClause(BoolClause.Occur.MUST, false);
                indexFilter.add(new QueryOperand(QueryBuilders.termQuery("_index", unfilteredIndex)));
                CompoundNode.BoolGroup indexOnly = new CompoundNode.BoolGroup();
                indexOnly.add(indexFilter);
                filters.add(indexOnly);
            }
            addFilterClauses(searchRequestNode.getExpressionTree(), filters);
        }
    }

    /**
     * Builds (_index = index) AND (alias filter), so one index's filter cannot admit documents of
     * another index; the stored filter source is passed as-is in a wrapper query.
     */
    private CompoundNode.BoolGroup buildAliasFilter(String index, CompressedXContent filter) {
        BoolClause indexFilter = new BoolClause(BoolClause.Occur.MUST, false);
        indexFilter.add(new QueryOperand(QueryBuilders.termQuery("_index", index)));

        BoolClause aliasFilter = new BoolClause(BoolClause.Occur.MUST, false);
        aliasFilter.add(new QueryOperand(QueryBuilders.wrapperQuery(filter.toString())));

        CompoundNode.BoolGroup booleanOp = new CompoundNode.BoolGroup();
        booleanOp.add(indexFilter);
        booleanOp.add(aliasFilter);

        return booleanOp;
    }

    /**
     * The root must be a BoolClause, and any other node type throws IllegalArgumentException. The
     * root's current child and the disjunction of groups become two MUST clauses of a new group
     * that is added back to the root.
     */
    private void addFilterClauses(ExpressionNode<?> expressionTree, Set<CompoundNode.BoolGroup> filters) {
        if (expressionTree instanceof BoolClause) {
            BoolClause unaryOp = (BoolClause) expressionTree;

            CompoundNode.BoolGroup filterClauses = new CompoundNode.BoolGroup();
            for (CompoundNode.BoolGroup filter : filters) {
                // Each group sits in its own SHOULD clause, so a document needs to match at least
                // one group.
                BoolClause filterClause = new BoolClause(BoolClause.Occur.SHOULD, false);
                filterClause.add(filter);
                filterClauses.add(filterClause);
            }

            BoolClause originalQuery = new BoolClause(BoolClause.Occur.MUST, false);
            // The original query is placed under MUST so it still has to match alongside the alias
            // filters.
            originalQuery.add(unaryOp.getChild());

            BoolClause aliasFilters = new BoolClause(BoolClause.Occur.MUST, false);
            aliasFilters.add(filterClauses);

            CompoundNode.BoolGroup uberBoolOp = new CompoundNode.BoolGroup();
            uberBoolOp.add(originalQuery);
            uberBoolOp.add(aliasFilters);

            unaryOp.add(uberBoolOp);
        } else {
            throw new IllegalArgumentException("Unexpected expression tree node: " + expressionTree.getClass().getSimpleName());
        }
    }
}
