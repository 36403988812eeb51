/*
 * Adds each concrete index's alias filter to the query of a search node, and all three finish
 * callbacks share this single routine. For a node, the request's index expressions are resolved
 * against the current cluster state, and data stream names are dropped from that set. Each
 * concrete index then looks up its alias filter against the remaining names. Each index whose
 * filter has a query yields a clause that requires both a match on its "_index" and that filter.
 * These clauses are grouped as SHOULD alternatives and placed beside the node's original query
 * inside the query's root clause. A node where no index has a filter query is left untouched.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.expr.BoolClause;
import io.siren.federate.core.planner.aqp.expr.ExprTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.LeafNode;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.internal.AliasFilter;

/**
 * A visitor which adds the alias filters of the concrete indices to the expression tree of each search node.
 */
public class AliasFilterVisitor implements PlanVisitor<Void> {

    /**
     * Supplies the cluster state, the index name resolver and the indices service used to build
     * alias filters.
     */
    protected final PlannerServices context;

    public AliasFilterVisitor(PlannerServices esContext) {
        this.context = esContext;
    }

    /**
     * The visitor returns nothing, so the child results in the list are ignored. Each node type
     * gets the same filtering.
     */
    @Override
    public Void finishSearch(IndexedSearchNode node, List<Void> list) {
        applyIndexFilters(node);
        return null;
    }

    @Override

    public Void finishQueryJoin(SearchNode node, List<Void> list) {
        applyIndexFilters(node);
        return null;
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode node, List<Void> list) {
        applyIndexFilters(node);
        return null;
    }

    /**
     * Overridable lookup of one index's alias filter. It delegates to the indices service, passing
     * the resolved names the request referred to.
     */
    protected AliasFilter aliasFilter(ClusterState state, String index, Set<String> originalIndices) {
        return context.getIndicesService().buildAliasFilter(state, index, originalIndices);
    }

    private void applyIndexFilters(IndexedSearchNode node)  {

        // Holds one combined index-and-filter clause for each concrete index that has an alias
        // filter query.
        Set<ExprTreeNode.BoolTreeNode> filters = new HashSet<>();

        String[] concreteIndices = node.getConcreteIndices();
        ClusterState state = context.getClusterService().state();
        String[] indices = node.getRequest().indices();
        // The lenient expand-open options ignore missing indices and expand wildcards to open
        // indices only, so unmatched patterns do not fail the planning.
        Set<String> originalIndices = context.getIndexNameResolver().resolveExpressions(state, IndicesOptions.lenientExpandOpen(), true, indices);
        List<String> dataStreams = context.getIndexNameResolver().dataStreamNames(state, IndicesOptions.lenientExpandOpen(), indices);
        // Copied so that originalIndices stays unchanged. If the expressions resolve to {logs,
        // ds1} and ds1 is a data stream, only {logs} is passed on.
        Set<String> filteredIndices = new HashSet<>(originalIndices);
        filteredIndices.removeAll(dataStreams);
        for (String index : concreteIndices) {
            AliasFilter aliasFilter = aliasFilter(state, index, filteredIndices);

            // A null query means no filtering alias applies to this index, so the index adds no
            // clause and is left unconstrained by aliases.
            if (aliasFilter.getQueryBuilder() != null) {
                filters.add(indexFilterClause(index, aliasFilter.getQueryBuilder()));
            }
        }

        // When no index contributed a filter, the query tree is not rebuilt at all.
        if (filters.size() >= 1) {
            wrapWithAliasFilters(node.getExpressions().getQuery(), filters);
        }
    }

    /**
     * Scopes the filter to one index, so a document must match both must clauses. For index "a"
     * with filter term(x,1), the result is bool{must: term(_index,a), must: term(x,1)}, and
     * documents of other indices are unaffected by it.
     */
    protected final ExprTreeNode.BoolTreeNode indexFilterClause(String index, QueryBuilder filter) {
        BoolClause indexFilter = new BoolClause(BoolClause.ClauseType.MUST, false);
        indexFilter.addChild(new LeafNode<>(QueryBuilders.termQuery("_index", index)));

        BoolClause aliasFilter = new BoolClause(BoolClause.ClauseType.MUST, false);
        aliasFilter.addChild(new LeafNode<>(filter));

        ExprTreeNode.BoolTreeNode booleanOp = new ExprTreeNode.BoolTreeNode();
        booleanOp.addClause(indexFilter);
        booleanOp.addClause(aliasFilter);

        return booleanOp;
    }

    /**
     * The root of the query tree must be a BoolClause. Its child becomes bool{must: original
     * child, must: bool{should: per-index clauses}}.
     */
    private void wrapWithAliasFilters(ExpressionTreeNode expressionTree, Set<ExprTreeNode.BoolTreeNode> filters) {
        if (expressionTree instanceof BoolClause unaryOp) {
            // Create a boolean clause for index filters:
            // "should" match either of these per index filters
            ExprTreeNode.BoolTreeNode filterClauses = new ExprTreeNode.BoolTreeNode();
            for (ExprTreeNode.BoolTreeNode filter : filters) {
                BoolClause filterClause = new BoolClause(BoolClause.ClauseType.SHOULD, false);
                filterClause.addChild(filter);
                filterClauses.addClause(filterClause);
            }
            // Create a boolean clause for the original query filters
            BoolClause originalQuery = new BoolClause(BoolClause.ClauseType.MUST, false);
            // The root's current child is read here, before the combined node is given to the root
            // below.
            originalQuery.addChild(unaryOp.getChild());
            // Create a boolean clause from the index filters
            BoolClause aliasFilters = new BoolClause(BoolClause.ClauseType.MUST, false);
            aliasFilters.addChild(filterClauses);

            // Create boolean op from both "aliasFilters" and "originalQuery"
            ExprTreeNode.BoolTreeNode uberBoolOp = new ExprTreeNode.BoolTreeNode();
            uberBoolOp.addClause(originalQuery);
            uberBoolOp.addClause(aliasFilters);

            unaryOp.addChild(uberBoolOp);

            return;
        }

        // Any other kind of root is rejected, so this step requires a BoolClause at the root of
        // each node's query tree.
        throw new IllegalArgumentException("Unexpected expression tree node: " + expressionTree.getClass().getSimpleName());
    }

}
