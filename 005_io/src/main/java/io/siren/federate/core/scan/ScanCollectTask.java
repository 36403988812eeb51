/*
 * Collects tuples unchanged into the output: the runner is a ScanCollectWorker, the report a
 * ScanCollectReport, and completion is logged by ScanCollectReportListener.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TupleCollectingTask;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanCollectTask extends TupleCollectingTask {

    final static Logger log = LoggerFactory.getLogger(ScanCollectTask.class);

    public ScanCollectTask(String jobId) {
        super(jobId);
    }

    /**
     * The cast holds because newTaskReport creates a ScanCollectReport; getTaskReport is
     * overridden to return this same cast report.
     */
    public ScanCollectReport getReport() {
        return (ScanCollectReport) super.getTaskReport();
    }

    @Override
    protected TaskReport newTaskReport() {
        return new ScanCollectReport();
    }

    @Override
    protected TupleCollectingRunner newRunner() {
        return new ScanCollectWorker(this, getReport(), getWorkerExecutor());
    }

    @Override
    protected FederateTask.ReportListener newReportListener(TaskReport taskReport) {
        return new ScanCollectReportListener(this, taskReport);
    }

    @Override
    public TaskReport getTaskReport() {
        return getReport();
    }


    public static class ScanCollectReport extends TupleTaskReport {

        public ScanCollectReport() {
        }

        /**
         * Rebuilds a report from an Elasticsearch StreamInput, with all reading done by
         * TupleTaskReport.
         */
        public ScanCollectReport(StreamInput in) throws IOException {
            super(in);
        }

    }
}
