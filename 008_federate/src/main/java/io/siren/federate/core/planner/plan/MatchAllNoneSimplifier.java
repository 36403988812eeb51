package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

/**
 * Simplify matchAll and MatchNone clauses
 * remove MatchAll clause from a conjunction if there are other children that are not MatchAll
 * remove MatchNone clause from a disjunction if there are other children that are not MatchNone
 */
public class MatchAllNoneSimplifier implements TreeVisitor {

  @Override
  public AbstractQuery rewriteNode(final AbstractQuery treeNode) {
    if (treeNode.getChildren().size() > 1) {
      // Grouping by operator group means the new children come out grouped rather than in their
      // original order.
      final Map<BoolClause.Occur.OperatorGroup, List<BoolClause>> groupByOperatorType =
          treeNode.getChildren().stream()
              .map(c -> (BoolClause) c)
              .collect(Collectors.groupingBy(c -> c.getOccur().getOperatorGroup(), Collectors.toList()));
      final List<TreeNode> newChildren = new ArrayList<>();
      groupByOperatorType.forEach((type, unaryOperatorList) -> {
        switch (type) {
          case CONJUNCTION -> newChildren.addAll(simplifyConjunction(unaryOperatorList));
          case DISJUNCTION -> newChildren.addAll(simplifyDisjunction(unaryOperatorList));
        }
      });
      // A rewrite happens only when a clause was removed.
      if (treeNode.getChildren().size() != newChildren.size()) {
        return treeNode.withChildren(newChildren);
      }
    }
    return treeNode;
  }

  private List<BoolClause> simplifyConjunction(final List<BoolClause> unaryOperatorList) {
    // A child that is not a leaf operand counts as not match_all, and so does a negated match_all,
    // which matches no document.
    final boolean hasNonMatchAllClause = unaryOperatorList.stream()
        .anyMatch(c -> {
          final TreeNode child = c.getChild();
          if (child instanceof QueryOperandNode<?> operandNode && !c.isNegated()) {
            return !(operandNode.getOperand() instanceof MatchAllQueryBuilder);
          }
          return true;
        });
    // Removal happens only if something else remains. MUST match_all plus FILTER term gives FILTER
    // term, while a group made only of match_all clauses is kept as it is.
    if (hasNonMatchAllClause) {
      unaryOperatorList.removeIf(c -> {
        final TreeNode child = c.getChild();
        if (child instanceof QueryOperandNode<?> operandNode && !c.isNegated()) {
          return operandNode.getOperand() instanceof MatchAllQueryBuilder;
        }
        return false;
      });
    }
    return unaryOperatorList;
  }

  private List<BoolClause> simplifyDisjunction(final List<BoolClause> unaryOperatorList) {
    // A negated match_none matches every document, so it counts as not match_none.
    final boolean hasNonMatchNoneClause = unaryOperatorList.stream()
        .anyMatch(c -> {
          final TreeNode child = c.getChild();
          if (child instanceof QueryOperandNode<?> operandNode && !c.isNegated()) {
            return !(operandNode.getOperand() instanceof MatchNoneQueryBuilder);
          }
          return true;
        });
    // Likewise, SHOULD match_none plus SHOULD term gives SHOULD term, while a group made only of
    // match_none clauses is kept.
    if (hasNonMatchNoneClause) {
      unaryOperatorList.removeIf(c -> {
        final TreeNode child = c.getChild();
        if (child instanceof QueryOperandNode<?> operandNode && !c.isNegated()) {
          return operandNode.getOperand() instanceof MatchNoneQueryBuilder;
        }
        return false;
      });
    }
    return unaryOperatorList;
  }
}
