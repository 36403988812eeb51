/*
 * Wraps a query that the planner does not look into. A leaf has no children and is handed to the
 * visitor's visitLeaf, so a rewrite replaces a whole leaf or keeps it. Equality and hash come from
 * the wrapped query alone, so leaves of equal queries compare equal.
 */
package io.siren.federate.core.planner.aqp.expr;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * A query the planner does not look into, kept as it is.
 */
public class LeafNode<O extends QueryBuilder> implements ExpressionTreeNode {

    private final O queryBuilder;

    public LeafNode(O queryBuilder) {
        // Rejected when null, so equals, hashCode and toString can use the query without checks.
        this.queryBuilder = Objects.requireNonNull(queryBuilder);
    }

    public O getQueryBuilder() {
        return queryBuilder;
    }

    @Override
    public List<ExpressionTreeNode> children() {
        // Empty and immutable, so a walk over children stops at a leaf.
        return Collections.emptyList();
    }

    @Override
    public LeafNode<O> accept(ExpressionTreeRewriter visitor) {
        return visitor.visitLeaf(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LeafNode<?> other && queryBuilder.equals(other.queryBuilder);
    }

    @Override
    public int hashCode() {
        return queryBuilder.hashCode();
    }

    @Override
    public String toString() {
        // Only the query's name is printed, not its contents.
        return queryBuilder.getName();
    }
}
