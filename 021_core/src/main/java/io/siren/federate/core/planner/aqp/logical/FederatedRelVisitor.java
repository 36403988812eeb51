package io.siren.federate.core.planner.aqp.logical;

/**
 * Visits the logical plan. Each node is seen before and after its inputs. Nothing is done by
 * default.
 */
public interface FederatedRelVisitor {

    default void beforeProject(LogicalFederatedProject relNode) {
    }

    default void afterProject(LogicalFederatedProject relNode) {
    }

    default void beforeExchange(LogicalExchange relNode) {
    }

    default void afterExchange(LogicalExchange relNode) {
    }

    default void beforeJoin(LogicalJoin relNode) {
    }

    default void afterJoin(LogicalJoin relNode) {
    }

    default void beforeTableFunctionScan(FederatedTableFunctionScan relNode) {
    }

    default void afterTableFunctionScan(FederatedTableFunctionScan relNode) {
    }
}
