/*
 * Logs at info level, when the scan-collect task completes, first its duration and then its tuple
 * in and out counts from the report.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskReport;

class ScanCollectReportListener extends FederateTask.ReportListener {

    final ScanCollectTask scanCollectTask;

    ScanCollectReportListener(ScanCollectTask scanCollectTask, TaskReport taskReport) {
        scanCollectTask.super(taskReport);
        this.scanCollectTask = scanCollectTask;
    }

    @Override
    public void onCompleted() {
        super.onCompleted();

        TaskReport report = getReport();

        ScanCollectTask.log.info("Task {}:{} - completed in {} ms",
                scanCollectTask.getJobId(), scanCollectTask.getType(), report.getDurationMillis());

        // The cast expects the ScanCollectReport made by ScanCollectTask.newTaskReport; any other
        // report type throws ClassCastException here, after the duration has been logged.
        ScanCollectTask.ScanCollectReport c = (ScanCollectTask.ScanCollectReport) report;

        ScanCollectTask.log.info("Task {}:{} - tuples in={}, out={}",
                scanCollectTask.getJobId(), scanCollectTask.getType(), c.getTuplesInCount(), c.getTuplesOutCount());
    }
}
