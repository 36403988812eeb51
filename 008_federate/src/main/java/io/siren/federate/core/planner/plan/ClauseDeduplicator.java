package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Groups the clauses of a node by their child and their negation. Where the same child occurs more than once with
 * the same negation, only the clause with the strongest occurrence (MUST, then FILTER, SHOULD, OPTIONAL) is kept.
 *
 */
public class ClauseDeduplicator implements TreeVisitor {

  @Override
  public AbstractQuery rewriteNode(final AbstractQuery treeNode) {
    if (treeNode.getChildren().size() > 1) {
      // Grouping relies on the equality of child nodes; BoolClause objects that are equal also
      // collapse into one within a set.
      final Map<TreeNode, Map<Boolean, Set<BoolClause>>> groupByClause =
          treeNode.getChildren().stream().map(c -> (BoolClause) c)
              .collect(Collectors.groupingBy(BoolClause::getChild,
                  Collectors.groupingBy(BoolClause::isNegated, Collectors.toSet())));
      final List<TreeNode> newChildren = new ArrayList<>();
      // Example: MUST a, FILTER a and negated MUST a become MUST a and negated MUST a. The new
      // children follow hash map order, not the original order.
      groupByClause.forEach((clause, groupByNegation) ->
        groupByNegation.forEach((negation, unaryOperatorSet) -> {
          if (unaryOperatorSet.size() == 1) {
            newChildren.add(unaryOperatorSet.iterator().next());
          } else {
            newChildren.add(Collections.min(unaryOperatorSet, Comparator.comparingInt(o ->
                switch (o.getOccur()) {
                  case MUST -> 0;
                  case FILTER -> 1;
                  case SHOULD -> 2;
                  case OPTIONAL -> 3;
                })));
          }
        }));
      // Only a change in the number of children triggers a rewrite.
      if (treeNode.getChildren().size() != newChildren.size()) {
        return treeNode.withChildren(newChildren);
      }
    }
    return treeNode;
  }
}
