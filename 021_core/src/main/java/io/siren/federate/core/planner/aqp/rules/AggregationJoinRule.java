/*
 * Rejects plans where an aggregation expression passes through an inner join. `apply` reads the
 * aggregation map from the call node of the scan that is the matched node's first input, and
 * returns the node untouched when that map is empty. Otherwise it walks the plan, collecting the
 * Dewey path of every inner join. It then runs each aggregation tree through a rewriter that
 * throws `PlannerException` on meeting a join node at one of those paths. The plan itself is never
 * modified.
 */
package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.aqp.expr.ExprTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExprTreeNode.JoinExprNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedRelVisitor;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AggregationJoinRule implements PlanRule {

    /**
     * Message of the `PlannerException` thrown when an aggregation crosses an inner join.
     */
    public static final String PROJECTION_IN_AGGREGATION_ERROR = "Unable to project fields in a join inside an aggregation";

    public static final AggregationJoinRule INSTANCE = new AggregationJoinRule();

    @Override
    public boolean matches(FederatedRelNode node) {
        return isSingletonExchange(node);
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        // Requires the first input to be a `FederatedTableFunctionScan`; any other input type
        // fails the cast with a `ClassCastException`.
        final Map<AggregationPath, ExpressionTreeNode> aggregationMap = ((FederatedTableFunctionScan) node.getInput(0)).getCallNode()
                .getAggregations();

        if (aggregationMap.isEmpty()) {
            return node;
        }

        List<DeweyPath> deweyPathOfInnerJoins = new ArrayList<>();

        // `beforeJoin` is called for each join in the subtree, but only inner joins are recorded.
        // Other join kinds never cause a rejection.
        node.acceptVisitor(new FederatedRelVisitor() {

            @Override
            public void beforeJoin(LogicalJoin logicalJoin) {
                if (logicalJoin.isInnerJoin()) {
                    deweyPathOfInnerJoins.add(logicalJoin.getDeweyPath());
                }
            }
        });

        if (deweyPathOfInnerJoins.size() > 0) {
            // reject any aggregation that goes through one of the inner joins found above
            aggregationMap.forEach((name, treeNode) -> treeNode.accept(new ExpressionTreeRewriter() {

                @Override
                public ExprTreeNode rewriteOperator(ExprTreeNode treeNode) {
                    // The rewriter only inspects and returns each node unchanged, so the
                    // aggregation trees stay as they were. For example, if an inner join sits at a
                    // recorded path and an aggregation contains a `JoinExprNode` with an equal
                    // path, planning fails here.
                    if (treeNode instanceof JoinExprNode join) {
                        if (deweyPathOfInnerJoins.contains(join.getDeweyPath())) {
                            throw new PlannerException(PROJECTION_IN_AGGREGATION_ERROR);
                        }
                    }
                    return treeNode;
                }
            }));
        }

        return node;
    }
}
