/*
 * Logs at debug level how many milliseconds a hash join took, once the parent time-limited
 * listener has handled completion; the report is read as a JoinReport, so it must be one.
 */
package io.siren.federate.core.hashjoin;

import io.siren.federate.core.task2.TaskContext;
import io.siren.federate.core.task2.TimeLimitedTask;
import io.siren.federate.core.task2.TimedOutReport;

class HashJoinReportListener extends TimeLimitedTask<TaskContext>.TimeLimitedListener {

    final HashJoinTask2 hashJoinTask;

    HashJoinReportListener(HashJoinTask2 hashJoinTask, TimedOutReport taskReport) {
        hashJoinTask.super(taskReport);
        this.hashJoinTask = hashJoinTask;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();

        JoinReport report = (JoinReport) getReport();

        hashJoinTask.log.debug("[{}][{}] Completed in {} ms",
                hashJoinTask.getJobId(), hashJoinTask.getType(), report.getDurationMillis());
    }
}
