/*
 * A leaf of the plan tree that holds one Elasticsearch QueryBuilder. It has no children and hands
 * itself to the visitor's visitLeaf.
 */
package io.siren.federate.core.planner.plan;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.index.query.QueryBuilder;

public class QueryOperandNode<O extends QueryBuilder> implements TreeNode {

    private final O operand;

    public QueryOperandNode(O operand) {
        this.operand = operand;
    }

    public O getOperand() {
        return operand;
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public QueryOperandNode<O> accept(TreeVisitor visitor) {
        return visitor.visitLeaf(this);
    }

    /**
     * Equal only to a node of exactly the same class with an equal operand. hashCode also includes
     * the class, so it agrees with equals.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof QueryOperandNode<?>
                && (getClass() == obj.getClass()
                        && Objects.equals(operand, ((QueryOperandNode<?>) obj).operand));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), operand);
    }

    @Override
    public String toString() {
        // Shows only the builder's simple class name, not its contents. A null operand throws
        // here.
        return operand.getClass().getSimpleName();
    }
}
