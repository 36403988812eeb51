/*
 * Wraps a select cost and a project cost and behaves as their sum. The constructor computes the
 * sum once with select.plus(project), and every getter, comparison, arithmetic method and toString
 * delegates to it. The two parts are kept only so that toDetailedMap can report them next to the
 * combined values.
 */
package io.siren.federate.core.planner;

import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

public class SelectProjectCost implements PlanCost {

    private final PlanCost select;
    private final PlanCost project;
    private final PlanCost combined;

    public SelectProjectCost(PlanCost select, PlanCost project) {
        this.select = select;
        this.project = project;
        // The cast requires plus to return a PlanCost. With NetworkIoCost it returns either a new
        // NetworkIoCost or the infinite sentinel.
        this.combined = (PlanCost) select.plus(project);
    }

    public PlanCost getSelect() {
        return select;
    }

    public PlanCost getProject() {
        return project;
    }

    @Override
    public double getNetwork() {
        return combined.getNetwork();
    }

    @Override
    public double getCpu() {
        return combined.getCpu();
    }

    @Override
    public double getIo() {
        return combined.getIo();
    }

    @Override
    public double getRows() {
        return combined.getRows();
    }

    @Override
    public Map<String, Object> toDetailedMap(boolean detailed) {
        // The map returned by combined.toMap() is filled in further, so it must be mutable;
        // PlanCost's default returns a new HashMap.
        Map<String, Object> map = combined.toMap();
        if (detailed) {
            map.put("select", select.toMap());
            map.put("project", project.toMap());
        }
        return map;
    }

    @Override
    public Map<String, Object> toMap() {
        // Unlike the default in PlanCost, the plain map here always includes the nested select and
        // project maps.
        return toDetailedMap(true);
    }

    @Override
    public boolean isInfinite() {
        return combined.isInfinite();
    }

    @Override
    public boolean equals(RelOptCost cost) {
        return combined.equals(cost);
    }

    @Override
    public boolean isEqWithEpsilon(RelOptCost cost) {
        return combined.isEqWithEpsilon(cost);
    }

    @Override
    public boolean isLe(RelOptCost cost) {
        return combined.isLe(cost);
    }

    @Override
    public boolean isLt(RelOptCost cost) {
        return combined.isLt(cost);
    }

    @Override
    public RelOptCost plus(RelOptCost cost) {
        // The result is built from the combined cost and is not a SelectProjectCost, so the select
        // and project breakdown is lost.
        return combined.plus(cost);
    }

    @Override
    public RelOptCost minus(RelOptCost cost) {
        return combined.minus(cost);
    }

    @Override
    public RelOptCost multiplyBy(double factor) {
        return combined.multiplyBy(factor);
    }

    @Override
    public double divideBy(RelOptCost cost) {
        return combined.divideBy(cost);
    }

    @Override
    public String toString() {
        return combined.toString();
    }
}
