/*
 * Collects a source, operators and a sink, then links them into one push chain and returns its
 * head from build.
 */
package io.siren.federate.core.pipeline;

import java.util.ArrayDeque;
import java.util.Deque;

public class PipelineAssembler {
    private Source tap;
    private Sink sink;
    private final Deque<Operator> operators = new ArrayDeque<>();

    public void setTap(Source tap) {
        this.tap = tap;
    }

    public Source getTap() {
        return tap;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void addOperator(Operator op) {
        operators.add(op);
    }

    public Source build() {
        // chain tap -> operators (in insertion order) -> sink
        Pipe pipeline = tap;
        // The deque is drained first in, first out (add at the tail, pop at the head), so a second
        // build would link the tap straight to the sink. The tap must be set, or connect throws
        // NullPointerException.
        while (!operators.isEmpty()) {
            Operator op = operators.pop();
            pipeline.connect(op);
            pipeline = op;
        }
        pipeline.connect(sink);
        return tap;
    }
}
