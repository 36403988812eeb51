package io.siren.federate.core.planner.rewrite;

/**
 * Traverses the tree looking for {@link BoolClause} operators having a {@link CompoundNode.DisMaxNode} operator
 * and converts it into a {@link CompoundNode.BoolGroup} holding the DisMaxNode children.
 *
 * The operation is slightly lossy as it discards the DisMaxNode tieBreaker value.
 *
 */
public class DisMaxToBoolConverter implements ExpressionVisitor {

    @Override
    public BoolClause exitClause(BoolClause treeNode) {
        // Only a DisMaxNode sitting directly under a BoolClause is converted; a root DisMaxNode is
        // left alone.
        if (treeNode.getChild() instanceof CompoundNode.DisMaxNode) {
            CompoundNode.DisMaxNode dismax = (CompoundNode.DisMaxNode) treeNode.getChild();
            CompoundNode.BoolGroup booleanOperator = new CompoundNode.BoolGroup();
            // Children move over as they are, keeping their occurrences. The dis_max boost and
            // query name are not copied to the new group either.
            for (ExpressionNode<?> child : dismax.getChildren()) {
                booleanOperator.addChild(child);
            }
            return treeNode.withChild(booleanOperator);
        }
        return treeNode;
    }
}
