/*
 * Source stage of a pipeline that emits batches; build connects its consumer, and run drives it.
 */
package io.siren.federate.core.task.exec;

public interface Tap extends Receiver<io.siren.federate.core.task.exec.Batch> {

    void setReport(TimingReport report);

    void setBatchSize(int batchSize);

    @Override
    void connect(BatchConsumer<Batch> consumer);

    void run();
}
