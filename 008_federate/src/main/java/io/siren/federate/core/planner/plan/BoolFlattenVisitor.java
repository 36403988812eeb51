/*
 * Acts when the visitor enters a flattenable clause that wraps a BoolQuery: the inner clauses are
 * grouped by occur and rebuilt as copies marked flattened and lifted. MUST, FILTER and SHOULD
 * clauses become direct children of a copied BoolQuery. OPTIONAL clauses are gathered into one
 * nested BoolQuery under a new OPTIONAL clause. The outer clause that comes back is a marked copy,
 * so the input tree does not change.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Lifts the clauses of a nested boolean query into the enclosing clause; optional clauses are kept
 * together in their own nested boolean query.
 */
public class BoolFlattenVisitor implements TreeVisitor {

    @Override
    public BoolClause enterUnary(BoolClause treeNode) {
        // Clauses that are not flattenable, or whose child is not a BoolQuery, come back as they
        // are.
        if (!(treeNode.isFlattenable() && treeNode.getChild() instanceof AbstractQuery.BoolQuery booleanNode)) {
            return treeNode;
        }

        final List<TreeNode> newChildren = new ArrayList<>();
        // Each child is cast to BoolClause, so a child of any other kind throws
        // ClassCastException. groupingBy promises no map order, so groups can reach the result in
        // a different order than in the input; order inside a group is kept.
        final Map<BoolClause.Occur, List<BoolClause>> groupByOperator = booleanNode.getChildren().stream()
                .map(node -> (BoolClause) node)
                .collect(Collectors.groupingBy(BoolClause::getOccur, Collectors.toList()));
        // Checked only with assertions on: SHOULD clauses do not share a bool with MUST or FILTER
        // clauses here.
        assert (!(groupByOperator.containsKey(BoolClause.Occur.SHOULD)
                && (groupByOperator.containsKey(BoolClause.Occur.MUST)
                || groupByOperator.containsKey(BoolClause.Occur.FILTER))));
        groupByOperator.forEach((operator, expressionTreeNodes) -> {
            switch (operator) {
                case MUST, FILTER, SHOULD -> {
                    for (final BoolClause child : expressionTreeNodes) {
                        newChildren.add(flattenClause(child));
                    }
                }
                case OPTIONAL -> {
                    final var nestedBool = new AbstractQuery.BoolQuery();
                    for (final BoolClause child : expressionTreeNodes) {
                        nestedBool.addChild(flattenClause(child));
                    }
                    final var optionalNestedBool = new BoolClause(BoolClause.Occur.OPTIONAL, false);
                    optionalNestedBool.setChild(nestedBool);
                    newChildren.add(optionalNestedBool);
                }
                // Clauses with any other occur are not added to newChildren.
                default -> {
                }
            }
        });
        // withChildren keeps the bool's boost, name and bool settings.
        final BoolClause copy = treeNode.copyWithChild(booleanNode.withChildren(newChildren));
        copy.markFlattened();
        return copy;
    }

    private BoolClause flattenClause(BoolClause clause) {
        // Copies the clause rather than marking it, so the original keeps its flags; the child
        // itself is shared.
        final BoolClause copy = clause.copyWithChild(clause.getChild());
        copy.markFlattened();
        copy.markLifted();
        return copy;
    }
}
