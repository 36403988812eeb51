/*
 * Records the row count and byte size of each ExecutionOutput in a TaskMetrics, then forwards the
 * output unchanged. accept casts the incoming object and hands it to consume, which stores it and
 * calls finish. onStart reports the figures and forwards the output, and emitObject passes it to
 * the consumer set by connect.
 */
package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.cache.ExecutionOutput;
import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.exec.BatchConsumer;
import io.siren.federate.core.task.exec.TimedOperator;

/**
 * An operator that reports the data out of its input {@link ExecutionOutput} into a {@link TaskMetrics}
 */
public class ReportDataOutOperator
        extends TimedOperator {

    private ExecutionOutput dataOutput;
    private BatchConsumer<ExecutionOutput> output;
    private final TaskMetrics report;

    public ReportDataOutOperator(TaskMetrics report) {
        this.report = report;
    }

    @Override
    protected String name() {
        return "report_data_out_operator";
    }

    public void consume(ExecutionOutput dataOutput) {
        // Stored before finish() because onStart reads the output from this field.
        this.dataOutput = dataOutput;
        finish();
    }

    @Override
    protected void onStart() {
        report.addDataOutCount(dataOutput.size());
        report.addDataOutSize(dataOutput.getByteSize());
        forward(dataOutput);
    }

    @Override
    public void connect(BatchConsumer output) {
        this.output = output;
    }

    protected void emitData(ExecutionOutput dataOutput) {
        output.accept(dataOutput);
    }

    @Override
    protected void emitObject(Object o) {
        // Only ExecutionOutput objects may be forwarded here; anything else fails the cast.
        emitData((ExecutionOutput) o);
    }

    @Override
    public void accept(Object o) {
        consume((ExecutionOutput) o);
    }
}
