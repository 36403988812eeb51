package io.siren.federate.core.planner.aqp.expr;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A clause of an operator node: how its single child takes part in the operator (must, filter,
 * should or optional) and whether the child is negated. A must_not clause is a negated MUST.
 */
public class BoolClause implements ExpressionTreeNode {

    public enum ClauseType {
        MUST,
        FILTER,
        SHOULD,
        OPTIONAL
    }

    private final ClauseType clauseType;
    private final boolean negated;
    private ExpressionTreeNode child;

    public BoolClause(ClauseType clauseType, boolean negated) {
        this.clauseType = Objects.requireNonNull(clauseType);
        this.negated = negated;
    }

    public ClauseType getClauseType() {
        return clauseType;
    }

    public boolean isNegated() {
        return negated;
    }

    public ExpressionTreeNode getChild() {
        return child;
    }

    public void setChild(ExpressionTreeNode child) {
        this.child = child;
    }

    /**
     * A clause holds a single child, so this replaces the current one.
     */
    public void addChild(ExpressionTreeNode child) {
        setChild(child);
    }

    /**
     * A copy of this clause, of the same type and negation, holding the given child.
     */
    public BoolClause replaceChild(ExpressionTreeNode newChild) {
        BoolClause copy = new BoolClause(clauseType, negated);
        copy.setChild(newChild);
        return copy;
    }

    @Override
    public List<ExpressionTreeNode> children() {
        return Collections.singletonList(child);
    }

    /**
     * enterUnary, then the child, then exitUnary. A changed child gives a new clause, unless
     * enterUnary already returned a new one, which then takes the child in place.
     */
    @Override
    public BoolClause accept(ExpressionTreeRewriter visitor) {
        BoolClause node = visitor.enterUnary(this);
        ExpressionTreeNode newChild = node.getChild().accept(visitor);
        if (newChild != node.getChild()) {
            if (node != this) {
                node.setChild(newChild);
            } else {
                node = node.replaceChild(newChild);
            }
        }
        return visitor.exitUnary(node);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoolClause other && getClass() == other.getClass() && clauseType == other.clauseType
                && negated == other.negated && Objects.equals(child, other.child);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clauseType, negated, child);
    }

    @Override
    public String toString() {
        return (negated ? "NOT " : "") + clauseType + "(" + child + ")";
    }
}
