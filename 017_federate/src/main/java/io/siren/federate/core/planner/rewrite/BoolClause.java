package io.siren.federate.core.planner.rewrite;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A clause of a compound: how its single child takes part in the compound, and whether the child
 * is negated.
 */
public class BoolClause implements ExpressionNode<BoolClause> {

    private final Occur occur;
    private boolean negated;
    private ExpressionNode<?> child;

    public BoolClause(Occur occur, boolean negated) {
        this.occur = Objects.requireNonNull(occur);
        this.negated = negated;
    }

    public Occur getOccur() {
        return occur;
    }

    public boolean negated() {
        return negated;
    }

    public boolean isNegated() {
        return negated;
    }

    public void toggleNegated() {
        negated = !negated;
    }

    public ExpressionNode<?> getChild() {
        return child;
    }

    public void setChild(ExpressionNode<?> child) {
        this.child = child;
    }

    /**
     * A new clause of the same occur and negation holding the given child. This clause is unchanged.
     */
    public BoolClause withChild(ExpressionNode<?> newChild) {
        BoolClause copy = new BoolClause(occur, negated);
        copy.setChild(newChild);
        return copy;
    }

    @Override
    public List<ExpressionNode<? extends ExpressionNode>> getChildren() {
        return Collections.singletonList(child);
    }

    /**
     * enterClause, then the child, then exitClause. A changed child gives a new clause.
     */
    @Override
    public BoolClause accept(ExpressionVisitor visitor) {
        BoolClause node = visitor.enterClause(this);
        ExpressionNode<?> newChild = node.getChild().accept(visitor);
        if (newChild != node.getChild()) {
            node = node.withChild(newChild);
        }
        return visitor.exitClause(node);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BoolClause other = (BoolClause) obj;
        return occur == other.occur && negated == other.negated && Objects.equals(child, other.child);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), occur, negated, child);
    }

    @Override
    public String toString() {
        return (negated ? "NOT " : "") + occur + " " + child;
    }
}
