package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.task.TaskMetrics;

/**
 * An operator that reports the data input of its input {@link Batch} into a {@link TaskMetrics}
 */
public class ReportDataInOperator
        extends AbstractBatchOperator {

    private final TaskMetrics report;

    public ReportDataInOperator(TaskMetrics report) {
        this.report = report;
    }

    @Override
    protected String name() {
        return "report_data_in_operator";
    }

    @Override
    protected void onStart() {
        // The row count and byte size are recorded before the batch is forwarded.
        VectorContainer.Snapshot container = batch.getContainer().snapshot();
        report.addDataInCount(container.getRowCount());
        report.addDataInSize(container.getSizeInBytes());
        forward(batch);
    }
}
