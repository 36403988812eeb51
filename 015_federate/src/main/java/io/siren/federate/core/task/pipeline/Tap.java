/*
 * Pipeline source emitting Batch values, with a batch limit and an optional timing report.
 */
package io.siren.federate.core.task.pipeline;

public interface Tap extends Emitter<Batch> {
    void attachReport(TimingReport report);
    void setBatchLimit(int batchLimit);
    @Override
    void subscribe(ValueConsumer<Batch> publisher);
    void start();
}
