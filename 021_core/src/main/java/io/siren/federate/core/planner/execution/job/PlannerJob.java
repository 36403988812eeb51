/*
 * Runnable planner work that the scheduler tracks by id, dispatches by priority and inspects
 * through its plan's DispatchMonitor.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.planner.aqp.response.DispatchMonitor;

import org.elasticsearch.common.Priority;

public interface PlannerJob extends Runnable {

    String getId();

    Priority getPriority();

    DispatchMonitor getPhysicalPlan();
}
