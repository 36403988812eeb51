/*
 * Logs at info level how many milliseconds the scan-input task took, once the parent listener has
 * handled completion.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskReport;

class ScanInputReportListener extends FederateTask.ReportListener {

    final ScanInputTask scanInputTask;

    ScanInputReportListener(ScanInputTask scanInputTask, TaskReport taskReport) {
        // The task is passed as the enclosing instance of the inner FederateTask.ReportListener.
        scanInputTask.super(taskReport);
        this.scanInputTask = scanInputTask;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();

        TaskReport report = getReport();

        ScanInputTask.log.info("Task {}:{} was completed in {} ms",
                scanInputTask.getJobId(), scanInputTask.getType(), report.getDurationMillis());
    }
}
