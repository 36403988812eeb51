/*
 * On leaving a clause whose child is a dis_max node, replaces that child with a bool node that
 * holds the same child clauses in the same order.
 */
package io.siren.federate.core.planner.plan;

public class DisMaxToBoolRewriter implements TreeVisitor {

    @Override
    public BoolClause exitUnary(BoolClause treeNode) {
        if (treeNode.getChild() instanceof AbstractQuery.DisMaxQuery dismax) {
            AbstractQuery.BoolQuery booleanOperator = new AbstractQuery.BoolQuery();
            for (TreeNode child : dismax.getChildren()) {
                booleanOperator.addChild(child);
            }
            return treeNode.withChild(booleanOperator);
        }
        return treeNode;
    }
}
