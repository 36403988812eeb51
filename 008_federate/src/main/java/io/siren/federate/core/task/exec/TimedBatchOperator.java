package io.siren.federate.core.task.exec;

/**
 * Uses the same gap timing as TimedOperator, but for batches. run() starts the clock, and each
 * emit adds the milliseconds since the previous batch was handled.
 */
public abstract class TimedBatchOperator implements Tap {

    private final TimingReport.NamedTimeRecorder timer;
    private long startTime;

    public TimedBatchOperator() {
        timer = new TimingReport.NamedTimeRecorder(name());
    }

    protected abstract String name();

    @Override
    public void setReport(final TimingReport report) {
        report.addRecorder(timer);
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        doStart();
    }

    protected abstract void doStart();

    public void emit(final Batch batch) {
        timer.addTime(System.currentTimeMillis() - startTime);
        handleBatch(batch);
        startTime = System.currentTimeMillis();
    }

    protected abstract void handleBatch(final Batch batch);

    @Override
    public void forward(final Batch item) {
        emit(item);
    }
}
