/*
 * Contract for FEDERATE-convention nodes: each one exposes its physical fields, accepts a
 * JoinScanVisitor, and may expose a physical data signature.
 */
package io.siren.federate.core.planner.join.data;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;

import io.siren.federate.core.planner.physical.ProjectField;

public interface FederateRel extends RelNode {
    Convention FEDERATE_CONVENTION = new Convention.Impl("FEDERATE", FederateRel.class);

    ProjectField[] physicalFields();

    default Optional<PhysicalDataSignature> physicalSignature() {
        // Nodes that have no signature return empty; AbstractFederateJoin always returns its own.
        return Optional.empty();
    }

    void accept(JoinScanVisitor visitor);
}
