package io.siren.federate.core.planner.execution.job;

import org.elasticsearch.common.Priority;

import io.siren.federate.core.planner.report.ExecutionMonitor;

/**
 * A query job
 */
public interface Job extends Runnable {

    /**
     * Returns a unique job's identifier
     */
    String getId();

    /**
     * Returns this job's priority
     */
    Priority getPriority();

    /**
     * Returns the execution monitor of this job.
     */
    ExecutionMonitor getResourceUsage();
}
