/*
 * A pipeline stage that consumes batches of T and forwards U; wrap decorates it with logging.
 */
package io.siren.federate.core.task.exec;

import io.siren.federate.core.task.exec.operator.LoggingOperator;

public interface Operator2<T, U> extends BatchConsumer<T>, Receiver<U> {
    void setReport(TimingReport report);

    void finish();

    default Operator2<T, U> wrap() {
        return new LoggingOperator(this);
    }

}
