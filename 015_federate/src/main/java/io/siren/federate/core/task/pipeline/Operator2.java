/*
 * Pipeline stage consuming T and emitting U, with report attachment, start, and a TimedOperator
 * wrapper from timed.
 */
package io.siren.federate.core.task.pipeline;

import io.siren.federate.core.task.pipeline.operator.TimedOperator;

public interface Operator2<T, U> extends ValueConsumer<T>, Emitter<U> {
    void attachReport(TimingReport report);
    void start();
    default Operator2<T, U> timed() {
        return new TimedOperator<>(this);
    }
}
