/*
 * Removes redundant match_all and match_none operands from a compound node's clauses once its
 * subtree has been visited. The clauses are grouped by the kind of their occurrence. In
 * conjunction groups, a match_all clause is dropped when some other clause in the group is not
 * match_all. In disjunction groups, a match_none clause is dropped on the same terms. The node is
 * rebuilt only when at least one clause was removed.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

/**
 * Traverses the tree looking for MatchAll and MatchNone {@link QueryOperand}'s inside
 * a {@link CompoundNode} operator and simplifies its children.
 * <p>It doesn't handle negated Match All/None queries to simplify the subtree.
 * </p>
 */
public class MatchAllNoneSimplifier implements ExpressionVisitor {

    @Override
    public <O extends CompoundNode<O>> CompoundNode<O> exitCompound(CompoundNode<O> treeNode) {
        // A node with a single child is left as is, so a lone match_all or match_none clause is
        // never removed here.
        if (treeNode.getChildren().size() > 1) {
            // The groups come from a hash map, so a rebuilt child list may order clauses
            // differently from the original node.
            Map<Occur.OccurKind, List<BoolClause>> groupByOperatorType =
                    treeNode.getChildren().stream()
                            .map(c -> (BoolClause) c)
                            .collect(Collectors.groupingBy(c -> c.getOccur().getKind(), Collectors.toList()));
            List<ExpressionNode<?>> newChildren = new ArrayList<>();
            groupByOperatorType.forEach((type, unaryOperatorList) -> {
                switch (type) {
                    case CONJUNCTION:
                        newChildren.addAll(removeMatchAll(unaryOperatorList));
                        break;
                    case DISJUNCTION:
                        newChildren.addAll(removeMatchNone(unaryOperatorList));
                        break;
                }
            });
            // The node is rebuilt only when the lists differ in size; otherwise the original node,
            // with its original child order, is returned.
            if (treeNode.getChildren().size() != newChildren.size()) {
                return treeNode.withChildren(newChildren);
            }
        }
        return treeNode;
    }

    /**
     * Drops match_all clauses from a conjunction group only when the group holds at least one
     * other clause, and a non-operand child such as a nested compound counts as other. Example: a
     * group [match_all, term] gives [term], while [match_all, match_all] is returned whole, so the
     * group never becomes empty.
     */
    private List<BoolClause> removeMatchAll(List<BoolClause> unaryOperatorList) {
        boolean hasNonMatchAllClause = unaryOperatorList.stream().anyMatch(c -> {
            ExpressionNode<?> child = c.getChild();
            if (child instanceof QueryOperand<?>) {
                return !(((QueryOperand<?>) child).getOperand() instanceof MatchAllQueryBuilder);
            }
            return true;
        });
        if (hasNonMatchAllClause) {
            unaryOperatorList.removeIf(
                    c -> {
                        ExpressionNode<?> child = c.getChild();
                        if (child instanceof QueryOperand<?>) {
                            return (((QueryOperand<?>) child).getOperand() instanceof MatchAllQueryBuilder);
                        }
                        return false;
                    }
            );
        }
        return unaryOperatorList;
    }

    /**
     * Mirror of removeMatchAll for disjunction groups: a match_none alternative is dropped when
     * another alternative exists, e.g. [match_none, term] gives [term], while a group holding only
     * match_none clauses is kept whole.
     */
    private List<BoolClause> removeMatchNone(List<BoolClause> unaryOperatorList) {
        boolean hasNonMatchNoneClause = unaryOperatorList.stream().anyMatch(c -> {
            ExpressionNode<?> child = c.getChild();
            if (child instanceof QueryOperand<?>) {
                return !(((QueryOperand<?>) child).getOperand() instanceof MatchNoneQueryBuilder);
            }
            return true;
        });
        if (hasNonMatchNoneClause) {
            unaryOperatorList.removeIf(
                    c -> {
                        ExpressionNode<?> child = c.getChild();
                        if (child instanceof QueryOperand<?>) {
                            return (((QueryOperand<?>) child).getOperand() instanceof MatchNoneQueryBuilder);
                        }
                        return false;
                    }
            );
        }
        return unaryOperatorList;
    }
}
