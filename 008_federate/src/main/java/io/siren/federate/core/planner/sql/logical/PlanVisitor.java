package io.siren.federate.core.planner.sql.logical;

/**
 * Visitor of a logical plan. enter is called on a node before its inputs are visited, leave
 * after.
 */
public interface PlanVisitor {

    default void enter(PlanOperator relNode) {}

    default void leave(PlanOperator relNode) {}

    default void enter(LogicalExchange relNode) {}

    default void leave(LogicalExchange relNode) {}

    default void enter(LogicalJoin relNode) {}

    default void leave(LogicalJoin relNode) {}

    default void enter(LogicalTableFunctionScan relNode) {}

    default void leave(LogicalTableFunctionScan relNode) {}
}
