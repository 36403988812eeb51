package io.siren.federate.connector.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexNode;

/**
 * Represents a join conditions group. This may include correlation
 * variables, predicates, and note who the foreign indices are.
 */
public class JoinConditions {
    /**
     * The getters hand out these live collections, so anything a caller adds through them changes
     * this group; merge reads another group's collections the same way.
     */
    private final List<RexNode> predicates;
    private final List<RexCorrelVariable> correlVariables;
    /**
     * A set, so an index named by several correlations is kept once while every variable is kept;
     * the two collections need not have the same size.
     */
    private final Set<String> foreignIndices;
    private boolean truncated = false;

    public JoinConditions() {
        predicates = new ArrayList<>();
        correlVariables = new ArrayList<>();
        foreignIndices = new HashSet<>();
    }

    /**
     * The given predicates are copied into this group's own list.
     */
    public JoinConditions(List<RexNode> predicates) {
        this();
        this.predicates.addAll(predicates);
    }

    /**
     * @return list of all predicates
     */
    public List<RexNode> getPredicates() {
        return predicates;
    }

    /**
     * @return list of correlation variables
     */
    public List<RexCorrelVariable> getCorrelVariables() {
        return correlVariables;
    }

    /**
     * @return collection of all foreign index names
     */
    public Set<String> getForeignIndices() {
        return foreignIndices;
    }

    /**
     * Add one correlation: both the variable used and the
     * corresponding foreign index.
     */
    public JoinConditions addCorrelation(String foreignIndex, RexCorrelVariable variable) {
        this.foreignIndices.add(foreignIndex);
        this.correlVariables.add(variable);
        return this;
    }

    public JoinConditions addPredicate(RexNode predicate) {
        this.predicates.add(predicate);
        return this;
    }

    /**
     * Add several correlations to this set of join conditions.
     */
    public JoinConditions addCorrelations(
            Collection<String> foreignIndices,
            List<? extends RexCorrelVariable> variables) {
        this.foreignIndices.addAll(foreignIndices);
        this.correlVariables.addAll(variables);
        return this;
    }

    /**
     * Merge another set of join conditions into this one.
     */
    public JoinConditions merge(JoinConditions other) {
        this.foreignIndices.addAll(other.getForeignIndices());
        this.predicates.addAll(other.getPredicates());
        this.correlVariables.addAll(other.getCorrelVariables());
        // Truncation is sticky: the merged group is truncated if either side was.
        this.truncated = isTruncated() || other.isTruncated();
        return this;
    }

    /**
     * Checks if the join has been truncated.
     *
     * @return true if the join has been truncated, false otherwise
     */
    public boolean isTruncated() {
        return this.truncated;
    }

    /**
     * Sets the truncated state of the join.
     *
     * @param truncated the truncated state to set
     */
    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }
}
