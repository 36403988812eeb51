/*
 * Rewrites a bool clause whose query is a bool query by rebuilding its child clauses. Must, filter
 * and should children are copied one by one. All optional children are moved into one new nested
 * bool query, which is wrapped in a single optional clause. The result is a new clause built
 * through withQuery and withChildren.
 */
package io.siren.federate.core.planner.querytree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BoolClauseRewriter implements PlanRewriter {

    @Override
    public BoolClause rewrite(BoolClause treeNode) {
        if (treeNode.needsRewrite()
                && (treeNode.getQuery() instanceof CompoundQuery.BoolQuery booleanNode)) {
            List<ExpressionTree> newChildren = new ArrayList<>();
            // Each group list keeps the children's original order. But groupingBy returns a
            // HashMap, so the order in which groups are appended follows the map, not the input.
            // For example, [MUST a, OPTIONAL b, OPTIONAL c] yields a copy of a and one optional
            // clause holding bool(b, c).
            var groupByOperator = booleanNode.getChildren().stream()
                    .map(BoolClause.class::cast)
                    .collect(Collectors.groupingBy(BoolClause::getOccur, Collectors.toList()));
            // This is checked only with assertions enabled: should clauses may not appear beside
            // must or filter clauses.
            assert !groupByOperator.containsKey(BoolClause.Occur.SHOULD)
                    || (!groupByOperator.containsKey(BoolClause.Occur.MUST)
                    && !groupByOperator.containsKey(BoolClause.Occur.FILTER));

            groupByOperator.forEach((operator, expressionTreeNodes) -> {
                switch(operator) {
                case MUST:
                case FILTER:
                case SHOULD:
                    for (var child : expressionTreeNodes) {
                        newChildren.add(copyClause(child));
                    }
                    break;
                case OPTIONAL:
                    // Optional clauses are gathered under a single nested bool query
                    var nestedBool = new CompoundQuery.BoolQuery();
                    for (var child : expressionTreeNodes) {
                        nestedBool.addChild(copyClause(child));
                    }
                    var optionalNestedBool = new BoolClause(BoolClause.Occur.OPTIONAL, false);
                    optionalNestedBool.setQuery(nestedBool);
                    newChildren.add(optionalNestedBool);
                    break;
                default:
                }
            });
            // withChildren keeps the bool query's boost, query name, minimumShouldMatch and
            // adjustPureNegative, so only the child list changes.
            var copy = treeNode.withQuery(booleanNode.withChildren(newChildren));
            copy.markRewritten();
            return copy;
        }
        return treeNode;
    }

    /**
     * The clause returned by withQuery holds the same query object, so markRewritten and
     * resetFlags act on that clause rather than on the input clause.
     */
    private BoolClause copyClause(BoolClause clause) {
        var copy = clause.withQuery(clause.getQuery());
        copy.markRewritten();
        copy.resetFlags();
        return copy;
    }

}
