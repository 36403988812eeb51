/*
 * Prunes redundant clauses from a compound query whose children all fall in one occur group.
 * rewrite groups the children by occur, then passes the node to pruneMatchNone when every clause
 * is MUST or FILTER, or to pruneMatchAll when every clause is SHOULD or OPTIONAL. Each prune step
 * counts the plain, non-negated match_none or match_all clauses. If only some clauses match, it
 * keeps just those, working on the node that withChildren returns. Nodes with fewer than two
 * children, or whose children span more than one group, come back as they are.
 */
package io.siren.federate.core.planner.querytree;

import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class BoolSimplifier implements PlanRewriter {
    @Override
    public CompoundQuery rewrite(CompoundQuery treeNode) {
        // With one child or none there is nothing to prune against.
        if (treeNode.getChildren().size() > 1) {
            // MUST and FILTER are keyed by the name of their kind, while SHOULD and OPTIONAL keep
            // their own names. For example, MUST, FILTER, MUST gives one key, but SHOULD, OPTIONAL
            // gives two, so that mix is left alone. The switch has no default, so the compiler
            // requires these four cases to cover every Occur constant.
            Map<String, Long> typeCounts = treeNode.getChildren().stream()
                    .map(c -> ((BoolClause) c).getOccur())
                    .collect(
                            Collectors.groupingBy(operator -> switch (operator) {
                                case MUST, FILTER -> operator.getKind().name();
                                case SHOULD, OPTIONAL -> operator.name();
                            }, Collectors.counting()));

            boolean allSameType = typeCounts.size() == 1;

            if (allSameType) {
                // The conjunction group is expected to be keyed CONJUNCTION. Any other name for
                // that kind reaches the default and throws.
                return switch (typeCounts.keySet().iterator().next()) {
                    case "CONJUNCTION" -> pruneMatchNone(treeNode);
                    case "SHOULD", "OPTIONAL" -> pruneMatchAll(treeNode);
                    default -> throw new IllegalStateException(
                            "Unexpected value: " + typeCounts.keySet().stream().iterator().next());
                };
            }
        }
        return treeNode;
    }

    // In a conjunction containing a match_none clause, only the match_none clauses are kept; a
    // negated match_none matches everything and does not count as one
    private CompoundQuery pruneMatchNone(CompoundQuery treeNode) {
        // Only non-negated clauses whose expression is a single operand holding a match_none query
        // are counted.
        long countMatchNone = treeNode.getChildren().stream()
                .filter(c -> {
                    ExpressionTree expression = ((BoolClause) c).getExpression();
                    if (expression instanceof OperandExpression<?> operandExpressionTreeNode && !((BoolClause) c).isNegated()) {
                        return operandExpressionTreeNode.getQuery() instanceof MatchNoneQueryBuilder;
                    }
                    return false;
                })
                .count();

        // Nothing changes when no clause is match_none or when every clause already is. For
        // example, three children with one match_none leave a node holding just that one clause.
        if (countMatchNone > 0 && countMatchNone != treeNode.getChildren().size()) {
            var copy = treeNode.withChildren(treeNode.getChildren());
            copy.getChildren().removeIf(c -> {
                ExpressionTree expression = ((BoolClause) c).getExpression();
                if (expression instanceof OperandExpression<?> operandExpressionTreeNode && !((BoolClause) c).isNegated()) {
                    return !(operandExpressionTreeNode.getQuery() instanceof MatchNoneQueryBuilder);
                }
                // Clauses that are not a plain operand, such as nested compound expressions, and
                // negated clauses are removed too.
                return true;
            });
            return copy;
        }
        return treeNode;
    }

    // In a disjunction containing a match_all clause, only the match_all clauses are kept; a
    // negated match_all matches nothing and does not count as one
    private CompoundQuery pruneMatchAll(CompoundQuery treeNode) {
        long countMatchAll = treeNode.getChildren().stream()
                .filter(c -> {
                    ExpressionTree expression = ((BoolClause) c).getExpression();
                    if (expression instanceof OperandExpression<?> operandExpressionTreeNode && !((BoolClause) c).isNegated()) {
                        return operandExpressionTreeNode.getQuery() instanceof MatchAllQueryBuilder;
                    }
                    return false;
                })
                .count();

        // Same counting rule as pruneMatchNone. For example, SHOULD a, SHOULD match_all, SHOULD b
        // keeps only the match_all clause, while a node whose clauses are all match_all is
        // returned unchanged.
        if (countMatchAll > 0 && countMatchAll != treeNode.getChildren().size()) {
            var copy = treeNode.withChildren(treeNode.getChildren());
            copy.getChildren().removeIf(c -> {
                ExpressionTree expression = ((BoolClause) c).getExpression();
                if (expression instanceof OperandExpression<?> operandExpressionTreeNode && !((BoolClause) c).isNegated()) {
                    return !(operandExpressionTreeNode.getQuery() instanceof MatchAllQueryBuilder);
                }
                return true;
            });
            return copy;
        }
        return treeNode;
    }
}
