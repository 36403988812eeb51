package io.siren.federate.core.task.pipeline;

import java.util.ArrayDeque;
import java.util.Deque;

public class PipelineBuilder {

    private Tap tap;
    private Sink sink;
    private final TimingReport report;
    /**
     * ArrayDeque add appends and pop takes from the head, so operators run in the order they were
     * added.
     */
    private final Deque<Operator2> operators = new ArrayDeque<>();

    /** Creates a PipelineBuilder without timing support
     * Call this constructor if you don't need performance insights on
     * the pipelines
      */
    public PipelineBuilder() {
        this.report = null;
    }

    /** Creates a PipelineBuilder with timing support. Every operator
     * in the pipeline will be added a new timer to the report.
     * @param report A timing report which will be updated by all
     *               components in the pipeline to track
     *               performances
     */
    public PipelineBuilder(TimingReport report) {
        this.report = report;
    }

    public void setTap(Tap tap) {
        this.tap = tap;
        // The report is attached at set or add time; a builder made without a report never
        // attaches timers.
        if (report != null)
            this.tap.attachReport(report);
    }

    public Tap getTap() {
        return tap;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void addOperator(Operator2 op) {
        operators.add(op);
        if (report != null)
            op.attachReport(report);
    }

    /** Assemble the pipeline and returns the Tap
     *
     * @return the Publisher for this pipeline
     */
    public Tap build() {
        if (tap == null)
            throw new IllegalArgumentException("Unset tap");

        if (sink == null)
            throw new IllegalArgumentException("Unset sink");

        // Raw type, because each stage may change the value type; the chain is not type-checked
        // here.
        Emitter pipeline = tap;

        // This empties the queue, so building again would subscribe the sink straight to the tap.
        while (!operators.isEmpty()) {
            var op = operators.pop();
            pipeline.subscribe(op);
            pipeline = op;
        }

        pipeline.subscribe(sink);

        return tap;
    }
}
