package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Traverses the tree looking for duplicate {@link BoolClause} children in {@link CompoundNode} operators.
 * It deduplicates the occurrences and preserves the occurrence type
 * with the "strongest" relevance contribution.
 *
 * <p> For simplicity's sake, the ordering used is
 *  - MUST first
 *  - then FILTER
 *  - then SHOULD
 *  - then OPTIONAL
 *
 * If duplicate occurrences are found eg (SHOULD, OPTIONAL) then the stronger SHOULD is retained.
 *</p>
 *
 */
public class DuplicateClauseMerger implements ExpressionVisitor {

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> exitCompound(CompoundNode<O> treeNode) {
        if (treeNode.getChildren().size() > 1) {
            // Children are grouped first by their child node's equals/hashCode, then by negation.
            // A clause and its negated twin mean opposite things, so they are never merged.
            Map<ExpressionNode<?>, Map<Boolean, Set<BoolClause>>> groupByClause =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(Collectors.groupingBy(BoolClause::getChild, Collectors.groupingBy(BoolClause::negated, Collectors.toSet())));
            // The rebuilt order follows the grouping maps' iteration, so it may differ from the
            // input order.
            List<ExpressionNode<?>> newChildren = new ArrayList<>();
            groupByClause.forEach(
                    (clause, groupByNegation) ->
                            groupByNegation.forEach(
                                    (negation, unaryOperatorSet) -> {
                                        if (unaryOperatorSet.size() == 1) {
                                            newChildren.add(unaryOperatorSet.iterator().next());
                                        } else {
                                            //Let's keep the strongest relevance contributing operator (ie MUST>FILTER>SHOULD>OPTIONAL)
                                            newChildren.add(Collections.min(unaryOperatorSet, Comparator.comparingInt(o -> {
                                                // A lower rank wins. For example, {SHOULD (2),
                                                // OPTIONAL (3)} keeps SHOULD and {MUST (0), FILTER
                                                // (1)} keeps MUST.
                                                switch (o.getOccur()) {
                                                    case MUST: return 0;
                                                    case FILTER: return 1;
                                                    case SHOULD: return 2;
                                                    case OPTIONAL: return 3;
                                                }
                                                // This is reached only if Occur gains a constant
                                                // that is not listed above.
                                                throw new IncompatibleClassChangeError(); //can't happen
                                            })));
                                        }
                                    }
                            ));
            // A new node is built only when something merged. Otherwise the original node and its
            // child order are kept, even though newChildren may be reordered.
            if (treeNode.getChildren().size() != newChildren.size()) {
                return treeNode.withChildren(newChildren);
            }
        }
        return treeNode;
    }
}
