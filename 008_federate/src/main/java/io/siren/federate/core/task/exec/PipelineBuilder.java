/*
 * Assembles a linear pipeline from a tap, then the operators in the order they were added, then
 * the sink, joining each stage to the next with connect. An optional timing report is pushed into
 * the tap and into each operator as they are set.
 */
package io.siren.federate.core.task.exec;

import java.util.ArrayDeque;
import java.util.Deque;

public class PipelineBuilder {

    private Tap tap;
    private Sink sink;
    private final TimingReport report;
    private final Deque<Operator2> operators = new ArrayDeque<>();

    public PipelineBuilder() {
        this.report = null;
    }

    public PipelineBuilder(TimingReport report) {
        this.report = report;
    }

    public void setTap(Tap tap) {
        this.tap = tap;
        if (this.report != null) {
            tap.setReport(this.report);
        }
    }

    public Tap getTap() {
        return tap;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void addOperator(Operator2 op) {
        operators.add(op);
        if (this.report != null) {
            op.setReport(this.report);
        }
    }

    public Tap build() {

        if (tap == null) {
            throw new IllegalArgumentException("Unset tap");
        }
        if (sink == null) {
            throw new IllegalArgumentException("Unset sink");
        }
        Receiver pipeline = tap;
        // pop takes from the head, so stages are connected in the order they were added. The deque
        // ends up empty, so a second build connects the tap directly to the sink.
        while (!operators.isEmpty()) {
            var op = operators.pop();
            pipeline.connect(op);
            pipeline = op;
        }
        pipeline.connect(sink);
        return tap;

    }

}
