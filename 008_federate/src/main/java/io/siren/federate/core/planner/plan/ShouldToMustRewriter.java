/*
 * For a node with two or more children, groups the clauses by occur and then by negation. If the
 * only SHOULD is positive and every MUST or FILTER is negated, the child list is rebuilt with that
 * SHOULD turned into a MUST. All other clauses are carried over unchanged. Nodes with zero or one
 * child are returned as they are.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ShouldToMustRewriter implements TreeVisitor {

    @Override
    public AbstractQuery visitNode(AbstractQuery treeNode) {

        // A single child is skipped even when it is a SHOULD.
        if (treeNode.getChildren().size() > 1) {
            // if there is a single positive SHOULD and the MUST/FILTER clauses are all negated,
            // the SHOULD operator is turned into a MUST.
            // N.B. we do not deal with the minimum_should_match option
            Map<BoolClause.Occur, Map<Boolean, List<BoolClause>>> groupByOperator =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(
                                    Collectors.groupingBy(
                                            BoolClause::getOccur,
                                            Collectors.groupingBy(
                                                    BoolClause::isNegated, Collectors.toList())));

            if (shouldBeMust(groupByOperator)) {
                List<TreeNode> newChildren = new ArrayList<>();

                groupByOperator.forEach(
                        (operator, groupByNegation) -> {
                            groupByNegation.forEach(
                                    (negation, unaryOperatorList) -> {
                                        // OPTIONAL clauses and the negated MUST or FILTER clauses
                                        // are copied as they are; shouldBeMust has already ruled
                                        // out any positive MUST or FILTER.
                                        switch (operator) {
                                            case MUST, FILTER, OPTIONAL:
                                                newChildren.addAll(unaryOperatorList);
                                                break;
                                            case SHOULD:
                                                // The single SHOULD clause, positive, becomes MUST.
                                                unaryOperatorList.forEach(
                                                        shouldOperator -> {
                                                            // The new MUST takes the SHOULD's isNegated value,
                                                            // which the guard fixes at false, together with the
                                                            // SHOULD's child.
                                                            BoolClause mustOperator =
                                                                    new BoolClause(
                                                                            BoolClause.Occur.MUST,
                                                                            shouldOperator
                                                                                    .isNegated());
                                                            mustOperator.setChild(
                                                                    shouldOperator.getChild());
                                                            newChildren.add(mustOperator);
                                                        });
                                                break;
                                        }
                                    });
                        });

                // For example, [negated MUST a, SHOULD b] becomes [negated MUST a, MUST b], with
                // the order following the maps.
                return treeNode.withChildren(newChildren);
            }
        }

        return treeNode;
    }

    /**
     * Requires exactly one SHOULD clause, not negated, and MUST or FILTER clauses none of which is
     * positive. [negated MUST a, SHOULD b] qualifies, but [negated MUST a, SHOULD b, SHOULD
     * c] does not, because it has two positive SHOULDs.
     */
    private boolean shouldBeMust(
            Map<BoolClause.Occur, Map<Boolean, List<BoolClause>>> groupByOperator) {
        // OPTIONAL clauses play no part in this test. [SHOULD b, OPTIONAL c] fails because there
        // is neither a MUST key nor a FILTER key.
        return groupByOperator.containsKey(BoolClause.Occur.SHOULD)
                && groupByOperator.get(BoolClause.Occur.SHOULD).containsKey(false)
                && !groupByOperator.get(BoolClause.Occur.SHOULD).containsKey(true)
                && groupByOperator.get(BoolClause.Occur.SHOULD).get(false).size() == 1
                && (groupByOperator.containsKey(BoolClause.Occur.MUST)
                        || groupByOperator.containsKey(BoolClause.Occur.FILTER))
                && !(groupByOperator.containsKey(BoolClause.Occur.MUST)
                                && groupByOperator.get(BoolClause.Occur.MUST).containsKey(false))
                && !(groupByOperator.containsKey(BoolClause.Occur.FILTER)
                                && groupByOperator
                                        .get(BoolClause.Occur.FILTER)
                                        .containsKey(false));
    }
}
