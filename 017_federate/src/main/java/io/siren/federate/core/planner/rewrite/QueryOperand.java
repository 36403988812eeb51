/*
 * A leaf of the expression tree that wraps one Elasticsearch query builder and has no children;
 * visitors reach it through visitOperand.
 */
package io.siren.federate.core.planner.rewrite;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.index.query.QueryBuilder;

public class QueryOperand<O extends QueryBuilder> implements ExpressionNode<QueryOperand<O>> {

    private final O operand;

    public QueryOperand(O operand) {
        this.operand = operand;
    }

    public O getOperand() {
        return operand;
    }

    @Override
    public List<ExpressionNode<? extends ExpressionNode>> getChildren() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public QueryOperand<O> accept(ExpressionVisitor visitor) {
        return visitor.visitOperand(this);
    }

    /**
     * Equality follows the wrapped query's own equals, so two operands with equal queries compare
     * equal and grouping by clause child treats them as duplicates; hashCode also mixes in the
     * class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        QueryOperand other = (QueryOperand) obj;
        return Objects.equals(operand, other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), operand);
    }

    @Override
    public String toString() {
        // Shows only the query type, not the query's content.
        return operand.getClass().getSimpleName();
    }
}
