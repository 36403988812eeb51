/*
 * Pairs a select cost with a project cost and answers every cost query from their sum, which is
 * computed once in the constructor. The two parts are kept only for reporting: the getters return
 * them and the detailed map nests their maps, while the getters, comparisons and arithmetic all
 * delegate to the sum.
 */
package io.siren.federate.core.planner;

import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

/**
 * A cost made of a select cost and a project cost. All operations act on their sum.
 */
public class CompositeCost implements Cost {
    private final Cost select;
    private final Cost project;
    private final Cost total;

    public CompositeCost(Cost select, Cost project) {
        this.select = select;
        this.project = project;

        // The sum is cast back to Cost, so a plus that returns some other RelOptCost throws
        // ClassCastException here; with SimpleCost parts, (2 network, 1 io) plus (3, 0) gives a
        // total of (5, 1).
        this.total = (Cost) select.plus(project);
    }

    public Cost getSelect() {
        return select;
    }

    public Cost getProject() {
        return project;
    }

    @Override
    public double getNetwork() {
        return total.getNetwork();
    }

    @Override
    public double getCpu() {
        return total.getCpu();
    }

    @Override
    public double getIo() {
        return total.getIo();
    }

    @Override
    public double getRows() {
        return total.getRows();
    }

    @Override
    public Map<String, Object> toMap(boolean detailed) {
        // The total's map is extended in place with nested "select" and "project" entries; when
        // the total uses the default Cost.toMap, that map is new on each call, so these entries
        // don't carry over between calls.
        Map<String, Object> map = total.toMap();
        if (detailed) {
            map.put("select", this.select.toMap());
            map.put("project", this.project.toMap());
        }
        return map;
    }

    @Override
    public Map<String, Object> toMap() {
        // The plain form always includes the select and project breakdown.
        return this.toMap(true);
    }

    @Override
    public boolean isInfinite() {
        return total.isInfinite();
    }

    @Override
    public boolean equals(RelOptCost cost) {
        // Comparisons see only the sum, so two composites that split the same total differently
        // are equal.
        return total.equals(cost);
    }

    @Override
    public boolean isEqWithEpsilon(RelOptCost cost) {
        return total.isEqWithEpsilon(cost);
    }

    @Override
    public boolean isLe(RelOptCost cost) {
        return total.isLe(cost);
    }

    @Override
    public boolean isLt(RelOptCost cost) {
        return total.isLt(cost);
    }

    /**
     * The result is whatever the total returns, so the select/project split is not kept after
     * arithmetic.
     */
    @Override
    public RelOptCost plus(RelOptCost cost) {
        return total.plus(cost);
    }

    @Override
    public RelOptCost minus(RelOptCost cost) {
        return total.minus(cost);
    }

    @Override
    public RelOptCost multiplyBy(double factor) {
        return total.multiplyBy(factor);
    }

    @Override
    public double divideBy(RelOptCost cost) {
        return total.divideBy(cost);
    }

    @Override
    public String toString() {
        return total.toString();
    }
}
