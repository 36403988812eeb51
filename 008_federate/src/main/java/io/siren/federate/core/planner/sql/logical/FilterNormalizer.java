package io.siren.federate.core.planner.sql.logical;

import io.siren.federate.core.planner.plan.AbstractQuery;
import io.siren.federate.core.planner.plan.AggregatedExpressionNode;
import io.siren.federate.core.planner.plan.BoolClause;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.plan.QueryOperandNode;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.plan.TreeVisitor;
import io.siren.federate.core.support.NullStreamOutput;

import java.io.IOException;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;

public class FilterNormalizer {

    /**
     * Normalizes the provided expression tree to a flat expression tree of reduced selectivity,
     * thus transforming knowingly unselective queries to {@link MatchAllQueryBuilder}s.
     *
     * @param node   {@link TreeNode} filtering or filtering aggregations expression tree node.
     * @param runtimeFields names of the runtime fields
     * @return the normalized {@link TreeNode}.
     */
    public static TreeNode normalize(TreeNode node, Set<String> runtimeFields) {
        // For an aggregated node only its child is normalized; the wrapper is not part of the
        // result.
        TreeNode expressionTree = node;
        if (node instanceof AggregatedExpressionNode) {
            final AggregatedExpressionNode aggregationsExpressionTreeNode = (AggregatedExpressionNode) node;
            expressionTree = aggregationsExpressionTreeNode.getChild();
        }

        // The first pass flattens the tree, which MatchAllScriptRule requires before it runs.
        TreeNode normalizedExpressionTree = ExpressionNormalizer.normalize(expressionTree,
                ExpressionNormalizer.NormalizationMode.FILTERING);

        // A new rule per call, as each counts the negations around the clause it visits, and the
        // last holds a detector with per-clause state.
        normalizedExpressionTree = normalizedExpressionTree.accept(new MatchAllLeafRule());
        normalizedExpressionTree = normalizedExpressionTree.accept(new MatchAllScriptRule());
        normalizedExpressionTree = normalizedExpressionTree.accept(new RuntimeFieldRule(runtimeFields));

        // The second pass simplifies the match_all and match_none leaves the rules inserted.
        normalizedExpressionTree = ExpressionNormalizer.normalize(normalizedExpressionTree,
                ExpressionNormalizer.NormalizationMode.FILTERING);

        return normalizedExpressionTree;
    }

    /**
     * Counts the negated clauses around the visited clause, itself included: a query replaced under
     * an odd number of them becomes match none, so that the filter still matches every document of
     * the original query.
     */
    private abstract static class NegationCountingRule implements TreeVisitor {
        private int negations = 0;

        @Override
        public BoolClause enterUnary(BoolClause treeNode) {
            negations += treeNode.isNegated() ? 1 : 0;
            return rewrite(treeNode, negations % 2 == 1);
        }

        @Override
        public BoolClause exitUnary(BoolClause treeNode) {
            negations -= treeNode.isNegated() ? 1 : 0;
            return treeNode;
        }

        abstract BoolClause rewrite(BoolClause treeNode, boolean negated);
    }

    /**
     * <b>Normalization Rule.</b>
     * <p>
     * Replaces join queries in {@link BoolClause}s with a match all query, or a match none query
     * under an odd number of negations.
     */
    private static class MatchAllLeafRule extends NegationCountingRule {

        @Override
        BoolClause rewrite(BoolClause treeNode, boolean negated) {
            // if the leaf is a query (i.e. join query)
            if (treeNode.getQuery() instanceof AbstractQuery.JoinNodeQuery) {
                // Under an odd number of negations match_none is used, so the negation leaves the clause
                // unrestricted rather than excluding everything.
                final BoolClause newClause = new BoolClause(BoolClause.Occur.MUST, false);
                if (negated) {
                    // replace query if the node is under an odd number of negations
                    newClause.setQuery(new QueryOperandNode<MatchNoneQueryBuilder>(new MatchNoneQueryBuilder()));
                } else {
                    // just remove query otherwise
                    newClause.setQuery(new QueryOperandNode<MatchAllQueryBuilder>(new MatchAllQueryBuilder()));
                }
                // The join leaf is replaced by a bool query holding the new clause.
                AbstractQuery.BoolQuery newChild = new AbstractQuery.BoolQuery();
                newChild.addChild(newClause);
                return treeNode.withQuery(newChild);
            }
            return treeNode;
        }
    }


    /**
     * <b>Normalization Rule.</b>
     * <p>
     * Identifies {@link BoolClause}s with children
     * that are {@link QueryOperandNode}s holding a {@link ScriptQueryBuilder}
     * and replaces the child with a {@link QueryOperandNode}
     * holding a {@link MatchAllQueryBuilder}, or a {@link MatchNoneQueryBuilder} under an odd number of negations.
     * <p>
     * ! NOTE ! : Expects provided {@link TreeNode}
     * to have been already flattened w.r.t. {@link AbstractQuery}s.
     */
    private static class MatchAllScriptRule extends NegationCountingRule {

        @Override
        BoolClause rewrite(BoolClause treeNode, boolean negated) {
            if (treeNode.getQuery() instanceof QueryOperandNode) {
                final QueryOperandNode<?> operand = (QueryOperandNode<?>) treeNode.getQuery();
                if (operand.getOperand() instanceof ScriptQueryBuilder) {
                    // The script operand is replaced by a clause set directly as the query, with
                    // no bool query around it.
                    final BoolClause newChild = new BoolClause(BoolClause.Occur.MUST, false);
                    if (negated) {
                        newChild.setQuery(new QueryOperandNode<MatchNoneQueryBuilder>(new MatchNoneQueryBuilder()));
                    } else {
                        newChild.setQuery(new QueryOperandNode<MatchAllQueryBuilder>(new MatchAllQueryBuilder()));
                    }
                    return treeNode.withQuery(newChild);
                }
            }
            return treeNode;
        }
    }


    /**
     * <b>Normalization Rule.</b>
     * <p>
     * Replaces query operands that refer to a runtime field with a match all query, or a match none query
     * under an odd number of negations.
     */
    private static class RuntimeFieldRule extends NegationCountingRule {
        private final RuntimeFieldDetector detector;

        RuntimeFieldRule(Set<String> runtimeFields) {
            this.detector = new RuntimeFieldDetector(runtimeFields);
        }

        @Override
        BoolClause rewrite(BoolClause treeNode, boolean negated) {
            if (treeNode.getQuery() instanceof QueryOperandNode) {
                final QueryOperandNode<?> operand = (QueryOperandNode<?>) treeNode.getQuery();
                try {
                    // One detector serves every clause, so the flag must be cleared first or a hit
                    // on an earlier clause marks every later one.
                    detector.reset();
                    // Detection serializes the query: every string it writes, whether a field name
                    // or a value, is checked against the runtime field names.
                    operand.getOperand().writeTo(detector);
                } catch (IOException ioException) {
                    // Wrapped because enterUnary cannot throw a checked exception.
                    throw new ElasticsearchException(ioException);
                }

                if (detector.hasRuntimeField()) {
                    final BoolClause newChild = new BoolClause(BoolClause.Occur.MUST, false);
                    if (negated) {
                        newChild.setQuery(new QueryOperandNode<MatchNoneQueryBuilder>(new MatchNoneQueryBuilder()));
                    } else {
                        newChild.setQuery(new QueryOperandNode<MatchAllQueryBuilder>(new MatchAllQueryBuilder()));
                    }
                    return treeNode.withQuery(newChild);
                }
            }
            return treeNode;
        }


        /**
         * A stream that keeps no bytes and only records whether a runtime field name was written.
         */
        private static class RuntimeFieldDetector extends NullStreamOutput {
            private final Set<String> runtimeFields;
            private boolean foundRuntimeField;

            RuntimeFieldDetector(Set<String> runtimeFields) {
                this.runtimeFields = runtimeFields;
                this.foundRuntimeField = false;
            }

            @Override
            public void writeString(String str) {
                if (runtimeFields.contains(str)) {
                    foundRuntimeField = true;
                }
            }

            public boolean hasRuntimeField() {
                return foundRuntimeField;
            }

            public void reset() {
                this.foundRuntimeField = false;
            }
        }
    }
}
