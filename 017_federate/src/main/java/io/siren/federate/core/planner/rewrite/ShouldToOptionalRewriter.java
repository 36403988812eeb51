/*
 * Marks SHOULD clauses as OPTIONAL, as a compound is entered, when the compound also has a
 * non-negated MUST or FILTER clause. The children are grouped by occurrence and negation, and
 * needsOptionalConversion checks the pattern. Each SHOULD clause, negated or not, is then replaced
 * by an OPTIONAL clause with the same negation and child. OptionalClauseRemover drops OPTIONAL
 * clauses, and QueryBuilderTransposer emits OPTIONAL as should.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Traverses the tree looking for {@link CompoundNode.BoolGroup} operators containing both {@link Occur#SHOULD}
 * and non-negated {@link Occur#MUST} (resp {@link Occur#FILTER}) {@link BoolClause} operators and replaces
 * those having {@link Occur#SHOULD} with {@link Occur#OPTIONAL}.
 *
 */
public class ShouldToOptionalRewriter implements ExpressionVisitor {

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> enterCompound(CompoundNode<O> treeNode) {
        // Fewer than two children cannot hold both a SHOULD clause and a MUST or FILTER clause.
        if (treeNode.getChildren().size() > 1) {
            Map<Occur, Map<Boolean, List<BoolClause>>> groupByOperator =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(Collectors.groupingBy(BoolClause::getOccur, Collectors.groupingBy(BoolClause::negated, Collectors.toList())));
            if (needsOptionalConversion(groupByOperator)) {
                // Children are rebuilt in hash map group order, so their order may change.
                List<ExpressionNode<?>> newChildren = new ArrayList<>();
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
                                                        BoolClause optionalOperator = new BoolClause(Occur.OPTIONAL, shouldOperator.negated());
                                                        optionalOperator.setChild(shouldOperator.getChild());
                                                        newChildren.add(optionalOperator);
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

    private boolean needsOptionalConversion(Map<Occur, Map<Boolean, List<BoolClause>>> groupByOperator) {
        // Example: [MUST a, SHOULD b, SHOULD NOT c] gives [MUST a, OPTIONAL b, OPTIONAL NOT c],
        // while [MUST NOT a, SHOULD b] is left alone because its only MUST clause is negated. When
        // a positive must or filter clause is present, Elasticsearch does not require any should
        // clause to match by default, so these clauses only affect scoring.
        return groupByOperator.containsKey(Occur.SHOULD) &&
                ((groupByOperator.containsKey(Occur.MUST) && groupByOperator.get(Occur.MUST).containsKey(false)) ||
                        (groupByOperator.containsKey(Occur.FILTER) && groupByOperator.get(Occur.FILTER).containsKey(false)));
    }
}
