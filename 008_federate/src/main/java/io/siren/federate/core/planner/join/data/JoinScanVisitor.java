package io.siren.federate.core.planner.join.data;

/**
 * Visits the physical join plan of a stage; a join node is visited after its inputs.
 */
public interface JoinScanVisitor {

    void visit(FederateJoin relNode);

    void visit(FederateJoinAlt relNode);

    void visit(JoinTableScan relNode);
}
