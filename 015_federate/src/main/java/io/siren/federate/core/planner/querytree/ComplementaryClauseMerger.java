/*
 * Finds clauses of a compound query that hold the same expression both plainly and negated within
 * one occur group, and replaces each such set with a single constant clause. A conjunction set
 * becomes match_none, and a SHOULD or OPTIONAL set becomes match_all. rewrite buckets the children
 * first by expression, using ExpressionTree equality and hashing, then by occur, and rebuilds the
 * child list from the buckets. The node comes back unchanged unless at least one bucket collapsed.
 */
package io.siren.federate.core.planner.querytree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class ComplementaryClauseMerger implements PlanRewriter {
    @Override
    public CompoundQuery rewrite(CompoundQuery treeNode) {
        if (treeNode.getChildren().size() > 1) {
            Map<ExpressionTree, Map<Object, List<BoolClause>>> map = new HashMap<>();

            for (ExpressionTree node : treeNode.getChildren()) {
                BoolClause unaryOperatorExpression = (BoolClause) node;
                // MUST and FILTER share their kind as the inner key, so MUST x with FILTER NOT x
                // collapses. SHOULD and OPTIONAL stay separate keys, so SHOULD x with OPTIONAL NOT
                // x does not.
                map.computeIfAbsent(unaryOperatorExpression.getExpression(), child -> new HashMap<>())
                        .computeIfAbsent(unaryOperatorExpression.getOccur().getKind() == BoolClause.Occur.Kind.CONJUNCTION
                                ? unaryOperatorExpression.getOccur().getKind()
                                : unaryOperatorExpression.getOccur(), operator -> new ArrayList<>())
                        .add(unaryOperatorExpression);
            }

            boolean hasNewChildren = false;
            List<ExpressionTree> newChildren = new ArrayList<>();

            // The new children come out in HashMap iteration order, so a rebuilt node may list its
            // clauses in a different order than the input.
            for (Map<Object, List<BoolClause>> opMap : map.values()) {
                for (var entry : opMap.entrySet()) {
                    boolean hasNegatedForm = entry.getValue().stream().anyMatch(c -> c.isNegated());
                    boolean hasNonNegatedForm = entry.getValue().stream().anyMatch(c -> !c.isNegated());

                    // An expression together with its negation collapses to match_none or match_all
                    if (hasNegatedForm && hasNonNegatedForm) {
                        BoolClause newChild;
                        // For example, MUST x, FILTER NOT x, MUST y becomes a single MUST
                        // match_none clause plus MUST y.
                        if (entry.getKey() == BoolClause.Occur.Kind.CONJUNCTION) {
                            newChild = new BoolClause(BoolClause.Occur.MUST, false);
                            newChild.setExpression(new OperandExpression<>(new MatchNoneQueryBuilder()));

                        } else if (entry.getKey() == BoolClause.Occur.SHOULD) {
                            newChild = new BoolClause(BoolClause.Occur.SHOULD, false);
                            newChild.setExpression(new OperandExpression<>(new MatchAllQueryBuilder()));

                        } else {
                            newChild = new BoolClause(BoolClause.Occur.OPTIONAL, false);
                            newChild.setExpression(new OperandExpression<>(new MatchAllQueryBuilder()));
                        }
                        newChildren.add(newChild);
                        hasNewChildren = true;
                    } else {
                        // A bucket without both forms keeps every one of its clauses, duplicates
                        // included.
                        newChildren.addAll(entry.getValue());
                    }

                }
            }

            return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
        }
        return treeNode;
    }
}
