/*
 * Exposes projected field plans and the plan providers behind them, and finds one provider by a
 * list of field names.
 */
package io.siren.federate.core.io.block;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import io.siren.federate.core.planner.physical.ProjectField;

public interface BlockSource {

  ProjectField[] getPlans();

  Stream<? extends PlanProvider> stream();

  Optional<? extends PlanProvider> find(List<String> fieldName);
}
