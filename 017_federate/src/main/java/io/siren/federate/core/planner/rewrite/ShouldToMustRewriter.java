/*
 * Promotes a lone SHOULD clause of a compound to MUST, as the compound is entered, when every MUST
 * and FILTER clause beside it is negated. enterCompound groups the children first by occurrence
 * and then by negation. It then asks needsMustConversion whether the pattern holds. If it does, it
 * rebuilds the children, replacing the SHOULD clause with a MUST clause that has the same negation
 * and child.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Traverses the tree looking for a {@link CompoundNode.BoolGroup} operator with a single {@link Occur#SHOULD}
 * {@link BoolClause} child and only negated {@link Occur#MUST} (resp {@link Occur#FILTER}) children,
 * and replaces it with a {@link Occur#MUST} occurrence.
 *
 */
public class ShouldToMustRewriter implements ExpressionVisitor{

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
        // At least two children are needed, since the pattern needs a SHOULD clause plus a MUST or
        // FILTER clause.
        if (treeNode.getChildren().size() > 1) {
            Map<Occur, Map<Boolean, List<BoolClause>>> groupByOperator =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(Collectors.groupingBy(BoolClause::getOccur, Collectors.groupingBy(BoolClause::negated, Collectors.toList())));
            if (needsMustConversion(groupByOperator)) {
                List<ExpressionNode<?>> newChildren = new ArrayList<>();
                // Children are re-added group by group in hash map order, so the rebuilt node may
                // order them differently; MUST, FILTER and OPTIONAL groups are copied as they are.
                groupByOperator.forEach(
                        (operator, groupByNegation) ->
                                groupByNegation.forEach((negation, unaryOperatorList) -> {
                                    switch (operator) {
                                        case MUST:
                                        case FILTER:
                                        case OPTIONAL:
                                            newChildren.addAll(unaryOperatorList);
                                            break;
                                        case SHOULD:
                                            unaryOperatorList.forEach(
                                                    shouldOperator -> {
                                                        BoolClause mustOperator = new BoolClause(Occur.MUST, shouldOperator.negated());
                                                        mustOperator.setChild(shouldOperator.getChild());
                                                        newChildren.add(mustOperator);
                                                    }
                                            );
                                            break;
                                    }
                                }));
                return  treeNode.withChildren(newChildren);
            }
        }
        return treeNode;
    }

    /**
     * Check if there is a single non-negated SHOULD clause, and MUST (resp FILTER) clauses
     * that are all negated.
     */
    private boolean needsMustConversion(Map<Occur, Map<Boolean, List<BoolClause>>> groupByOperator) {
        // Example: [SHOULD a, MUST NOT b, FILTER NOT c] qualifies and yields MUST a, while [SHOULD
        // a, SHOULD b, MUST NOT c] and [SHOULD a, MUST b] do not. The negated MUST and FILTER
        // clauses become must_not in the output query. An Elasticsearch bool query with no
        // positive must or filter clause requires at least one should clause to match by default,
        // so the single SHOULD is already required.
        return groupByOperator.containsKey(Occur.SHOULD) &&
                groupByOperator.get(Occur.SHOULD).containsKey(false) &&
                !groupByOperator.get(Occur.SHOULD).containsKey(true) &&
                groupByOperator.get(Occur.SHOULD).get(false).size() == 1 &&
                ((groupByOperator.containsKey(Occur.MUST) || groupByOperator.containsKey(Occur.FILTER)) &&
                 !(groupByOperator.containsKey(Occur.MUST) && groupByOperator.get(Occur.MUST).containsKey(false)) &&
                 !(groupByOperator.containsKey(Occur.FILTER) && groupByOperator.get(Occur.FILTER).containsKey(false)) );
    }
}
