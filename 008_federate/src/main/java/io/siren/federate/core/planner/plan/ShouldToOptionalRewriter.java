/*
 * For a node with two or more children, groups the clauses by occur and then by negation. When a
 * positive MUST or FILTER is present, every SHOULD clause, negated or not, is replaced by an
 * OPTIONAL clause with the same negation and child. All other clauses are kept unchanged. Nodes
 * with zero or one child are returned as they are.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ShouldToOptionalRewriter implements TreeVisitor {

    @Override
    public AbstractQuery visitNode(AbstractQuery treeNode) {

        // A lone child is never rewritten.
        if (treeNode.getChildren().size() > 1) {
            // if there is a positive MUST or FILTER present any SHOULD operator will become OPTIONAL
            Map<BoolClause.Occur, Map<Boolean, List<BoolClause>>> groupByOperator =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(
                                    Collectors.groupingBy(
                                            BoolClause::getOccur,
                                            Collectors.groupingBy(
                                                    BoolClause::isNegated, Collectors.toList())));

            if (shouldBeOptional(groupByOperator)) {
                List<TreeNode> newChildren = new ArrayList<>();

                groupByOperator.forEach(
                        (operator, groupByNegation) -> {
                            groupByNegation.forEach(
                                    (negation, unaryOperatorList) -> {
                                        switch (operator) {
                                            // These clauses are kept as they are, including
                                            // clauses that were already OPTIONAL.
                                            case MUST, FILTER, OPTIONAL:
                                                newChildren.addAll(unaryOperatorList);
                                                break;
                                            case SHOULD:
                                                unaryOperatorList.forEach(
                                                        shouldOperator -> {
                                                            // Negation is kept. [MUST a, SHOULD b, negated
                                                            // SHOULD c] becomes [MUST a, OPTIONAL b, negated
                                                            // OPTIONAL c], up to order.
                                                            BoolClause optionalOperator =
                                                                    new BoolClause(
                                                                            BoolClause.Occur
                                                                                    .OPTIONAL,
                                                                            shouldOperator
                                                                                    .isNegated());
                                                            optionalOperator.setChild(
                                                                    shouldOperator.getChild());
                                                            newChildren.add(optionalOperator);
                                                        });
                                                break;
                                        }
                                    });
                        });

                return treeNode.withChildren(newChildren);
            }
        }

        return treeNode;
    }

    /**
     * Because && binds tighter than ||, the test reads: SHOULD present and (positive MUST or
     * positive FILTER). [negated MUST a, SHOULD b] does not qualify and is left unchanged.
     */
    private boolean shouldBeOptional(
            Map<BoolClause.Occur, Map<Boolean, List<BoolClause>>> groupByOperator) {
        return groupByOperator.containsKey(BoolClause.Occur.SHOULD)
                && (groupByOperator.containsKey(BoolClause.Occur.MUST)
                                && groupByOperator.get(BoolClause.Occur.MUST).containsKey(false)
                        || groupByOperator.containsKey(BoolClause.Occur.FILTER)
                                && groupByOperator
                                        .get(BoolClause.Occur.FILTER)
                                        .containsKey(false));
    }
}
