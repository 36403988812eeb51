package io.siren.federate.core.planner.rewrite;

import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

/**
 * Rewrites a node whose clauses all have one kind, dropping clauses that cannot change which
 * documents match.
 */
public class MatchAllNoneSimplifier implements TreeVisitor {

    /**
     * When all clauses are conjunctive, keeps only the match_none clauses if there are any;
     * when all clauses are SHOULD/OPTIONAL, keeps only the match_all clauses if there are any.
     */
    @Override
    public <O extends QueryNode<O>> QueryNode<O> simplify(QueryNode<O> treeNode) {
        // With zero or one clause there is nothing to drop.
        if (treeNode.getChildren().size() > 1) {
            final Map<String, Long> typeCounts = treeNode.getChildren().stream()
                    .map(child -> ((Clause) child).getOccur())
                    .collect(Collectors.groupingBy(operator -> {
                        // MUST and FILTER share the key taken from their type, so a MUST/FILTER
                        // mix counts as one kind. SHOULD and OPTIONAL each get their own key, so a
                        // mix of those two leaves the node unchanged. Every child must be a Clause
                        // or the cast throws.
                        return switch (operator) {
                            case MUST, FILTER -> {
                                yield operator.getType().name();
                            }
                            case SHOULD, OPTIONAL -> {
                                yield operator.name();
                            }
                        };
                    }, Collectors.counting()));

            boolean allSameType = typeCounts.size() == 1;
            if (allSameType) {
                return switch (typeCounts.keySet().iterator().next()) {
                    case  "CONJUNCTION" -> {
                        yield simplifyMatchNone(treeNode);
                    }
                    case  "SHOULD", "OPTIONAL"-> {
                        yield simplifyMatchAll(treeNode);
                    }
                    // Reached only if the type name of MUST or FILTER is not CONJUNCTION.
                    default -> {
                        throw new IllegalStateException("Unexpected value: " + typeCounts.keySet().stream().iterator().next());
                    }
                };
            }


        }
        return treeNode;
    }

    /**
     * One match_none makes a conjunction match nothing, so only the match_none clauses are kept;
     * three clauses with one match_none become one clause. A negated match_none matches every
     * document and does not count as one. With no match_none, or only match_none,
     * the same instance is returned so the caller sees no change.
     */
    private <O extends QueryNode<O>> QueryNode<O> simplifyMatchNone(QueryNode<O> treeNode) {
        long countMatchNone = treeNode.getChildren().stream()
                .filter(child -> {
                    final TreeNode<?> node = ((Clause) child).getNode();
                    return node instanceof OperandNode<?> operandNode && !((Clause) child).isNegated()
                            && operandNode.getQuery() instanceof MatchNoneQueryBuilder;
                })
                .count();

        // Only called for conjunctions, so there is no need to track SHOULD clauses
        if(countMatchNone > 0 && countMatchNone != treeNode.getChildren().size()){
            // Clauses are removed from a copy so the original node and its list stay unchanged.
            // Children that are not operands, and negated ones, are dropped as well.
            final QueryNode<O> copy = treeNode.withChildren(treeNode.getChildren());
            copy.getChildren().removeIf(child -> {
                final TreeNode<?> node = ((Clause) child).getNode();
                return !(node instanceof OperandNode<?> operandNode) || ((Clause) child).isNegated() || !(operandNode.getQuery() instanceof MatchNoneQueryBuilder);
            });
            return copy;
        }
        return treeNode;
    }


    /**
     * Mirror of simplifyMatchNone: one match_all in a disjunction already matches every document,
     * so only the match_all clauses are kept. A negated match_all matches no document and does not
     * count as one.
     */
    private <O extends QueryNode<O>> QueryNode<O> simplifyMatchAll(QueryNode<O> treeNode) {
        long countMatchAll = treeNode.getChildren().stream()
                .filter(child -> {
                    final TreeNode<?> node = ((Clause) child).getNode();
                    return node instanceof OperandNode<?> operandNode && !((Clause) child).isNegated()
                            && operandNode.getQuery() instanceof MatchAllQueryBuilder;
                })
                .count();
        // Only called for disjunctions, so there is no need to track FILTER/MUST clauses
        if(countMatchAll > 0 && countMatchAll != treeNode.getChildren().size()){
            final QueryNode<O> copy = treeNode.withChildren(treeNode.getChildren());
            copy.getChildren().removeIf(child -> {
                final TreeNode<?> node = ((Clause) child).getNode();
                return !(node instanceof OperandNode<?> operandNode) || ((Clause) child).isNegated() || !(operandNode.getQuery() instanceof MatchAllQueryBuilder);
            });
            return copy;
        }
        return treeNode;
    }
}
