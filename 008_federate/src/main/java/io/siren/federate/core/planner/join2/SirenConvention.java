/*
 * Declares the single SIREN calling convention, applied to plain RelNode instances.
 */
package io.siren.federate.core.planner.join2;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;

public interface SirenConvention extends Convention {

    Convention CONVENTION = new Impl("SIREN", RelNode.class);
}
