/*
 * Mutable accumulator for Calcite row-expression predicates, together with the correlation
 * variables and foreign index names they depend on, plus a truncated flag. The add methods return
 * this for chaining, and merge folds another set into this one. The getters return the live
 * collections, so callers that change them change the set.
 */
package io.siren.federate.connector.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexNode;

public class PredicateSet {

    private final List<RexNode> predicates;
    private final List<RexCorrelVariable> correlVariables;
    /**
     * Held in a set, so repeated index names collapse, while correlation variables, kept in a
     * list, may repeat.
     */
    private final Set<String> foreignIndices;
    private boolean truncated = false;

    public PredicateSet() {
        predicates = new ArrayList<>();
        correlVariables = new ArrayList<>();
        foreignIndices = new HashSet<>();
    }

    public PredicateSet(final List<RexNode> predicates) {
        this();
        this.predicates.addAll(predicates);
    }

    public List<RexNode> getPredicates() {
        return predicates;
    }

    public List<RexCorrelVariable> getCorrelVariables() {
        return correlVariables;
    }

    public Set<String> getForeignIndices() {
        return foreignIndices;
    }

    public PredicateSet addCorrelation(final String fi, final RexCorrelVariable correlVariable) {
        this.foreignIndices.add(fi);
        this.correlVariables.add(correlVariable);
        return this;
    }

    public PredicateSet addPredicate(final RexNode predicate) {
        this.predicates.add(predicate);
        return this;
    }

    public PredicateSet addCorrelations(final Collection<String> foreignIndices, final List<? extends RexCorrelVariable> correlVariables) {
        this.foreignIndices.addAll(foreignIndices);
        this.correlVariables.addAll(correlVariables);
        return this;
    }

    public PredicateSet merge(PredicateSet other) {
        this.foreignIndices.addAll(other.getForeignIndices());
        this.predicates.addAll(other.getPredicates());
        this.correlVariables.addAll(other.getCorrelVariables());
        // Truncation is sticky: if either side is truncated, the merged set stays truncated.
        this.truncated = this.isTruncated() || other.isTruncated();
        return this;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }
}
