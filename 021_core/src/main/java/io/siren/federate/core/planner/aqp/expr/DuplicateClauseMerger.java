/*
 * Collapses duplicate clauses under an operator node when the rewrite leaves it: children are
 * grouped by wrapped child and negation, and each group keeps one clause of the strongest type,
 * ranked MUST, FILTER, SHOULD, OPTIONAL.
 */
package io.siren.federate.core.planner.aqp.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class is used to clean operator children and make them unique and distinct.
 * Among clauses with the same child and negation, the one with the strongest clause type is kept.
 */

public class DuplicateClauseMerger implements ExpressionTreeRewriter {

    @Override
    public ExprTreeNode exitOperator(ExprTreeNode treeNode) {
        // Zero or one child cannot hold duplicates, so such a node is returned as is.
        if (treeNode.children().size() > 1) {

            // Every child is cast to BoolClause; grouping uses the wrapped nodes' equality, so a
            // plain and a negated clause on the same child stay apart.
            Map<ExpressionTreeNode, Map<Boolean, Set<BoolClause>>> groupByClause = treeNode.children().stream().map(c -> (BoolClause) c)
            .collect(Collectors.groupingBy(BoolClause::getChild, 
            Collectors.groupingBy(BoolClause::isNegated, Collectors.toSet()))
            
            );
                                   
            List<ExpressionTreeNode> newChildren = new ArrayList<>();
            groupByClause.forEach((clause, groupByNegation) -> {
                groupByNegation
                        .forEach((negation, unaryOperatorSet) -> {
                            if(unaryOperatorSet.size() == 1) {
                                newChildren.add(unaryOperatorSet.iterator().next());
                            } else {
                                // Example: MUST(a), FILTER(a), SHOULD(b) gives groups a:{MUST,
                                // FILTER} and b:{SHOULD}; rank 0 wins for a, yielding MUST(a) and
                                // SHOULD(b).
                                BoolClause node = Collections.min(unaryOperatorSet, Comparator.comparingInt(o -> switch(o.getClauseType()) {
                                    case MUST ->0;
                                    case FILTER -> 1;
                                    case SHOULD -> 2;
                                    case OPTIONAL -> 3;
                                }));
                                newChildren.add(node);
                            }
                        });
            });

            // A new node is built only when the count shrank, and its children follow the grouping
            // maps' iteration order, not the original order.
            return (treeNode.children().size() != newChildren.size()) ? treeNode.withChildren(newChildren) : treeNode;           
        }

        return treeNode;
    }
}
