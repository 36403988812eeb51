/*
 * Logs at debug level how long a merge join took once its time-limited run finishes, giving the
 * job id, the job name and the report's duration in milliseconds.
 */
package io.siren.federate.core.join;

import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TimeLimitedJob;
import io.siren.federate.core.task.TimeoutReport;

/**
 * Listener for merge join.
 */
class MergeJoinListener extends TimeLimitedJob<TaskContext>.TimeLimitedListener {
    // reference to Merge join algorithm
    final MergeJoin outer;

    MergeJoinListener(MergeJoin outer, TimeoutReport report) {
        // Qualified super call binds the inner listener class to this MergeJoin instance, whose
        // logger and job details finish() uses.
        outer.super(report);
        this.outer = outer;
    }

    @Override
    public void finish() {
        super.finish();
        JoinTask.JoinReport joinReport = (JoinTask.JoinReport) getReport();
        outer.logger3.debug("[{}][{}] Completed in {} ms", ((Job) outer).getJobId(), outer.getJobName(), joinReport.getDurationMillis());
    }

}
