/*
 * Reports each accepted output to a ReportListener and then forwards that same output to the
 * connected receiver. The listener first gets the output's execution id and then one vector size
 * per schema field.
 */
package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.output.DataOutput;
import io.siren.federate.core.tap.ReportListener;
import io.siren.federate.core.pipeline.Operator;
import io.siren.federate.core.pipeline.Receiver;

public class ReportOperator implements Operator {
    /**
     * The consumer to which output rowsets should be sent
     */
    private Receiver<DataOutput> output;
    /** The ReportListener receiving the execution data */
    private final ReportListener report;

    public ReportOperator(ReportListener report) {
        this.report = report;
    }

    public void handleData(DataOutput dataOutput) {

    }

    /**
     * connect must have been called first, because output is used without a check at the end.
     */
    public void reportAndForward(DataOutput dataOutput) {
        report.onExecutionId(dataOutput.getExecutionId());
        // Record the size of each vector to the ReportListener
        int nVectors = dataOutput.getSchema().getFieldCount();
        // One size is reported for each field index, from 0 to the field count minus one, in
        // schema order.
        for (int i = 0; i < nVectors; i++) {
            this.report.onVectorSize(dataOutput.getVectorSize(i, true));
        }
        this.output.accept(dataOutput);
    }

    @Override
    public void connect(Receiver output) {
        this.output = output;
    }

    @Override
    public void flush() {
    }

    @Override
    public void accept(Object dataOutput) {
        reportAndForward((DataOutput) dataOutput);
    }

    @Override
    public void push(Object dataOutput) {
        handleData((DataOutput) dataOutput);
    }
}
