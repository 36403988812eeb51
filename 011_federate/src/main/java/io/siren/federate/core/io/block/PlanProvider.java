/*
 * Supplies the projected field plans of whatever implements it.
 */
package io.siren.federate.core.io.block;

import io.siren.federate.core.planner.physical.ProjectField;

public interface PlanProvider {

  ProjectField[] getPlans();
}
