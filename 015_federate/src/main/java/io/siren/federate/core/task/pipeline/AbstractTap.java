/*
 * Base tap that times itself like AbstractOperator: each process call adds the milliseconds since
 * start, or since the previous doProcess ended, so time inside doProcess is excluded.
 */
package io.siren.federate.core.task.pipeline;

public abstract class AbstractTap implements Tap {

    /**
     * Initialised by calling getTimerName before subclass constructors run.
     */
    private final TimingReport.NamedTimer timer = new TimingReport.NamedTimer(getTimerName());
    private long startTime;

    protected abstract String getTimerName();

    @Override
    public void attachReport(TimingReport report) {
        report.addTimer(timer);
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        doStart();
    }
    protected abstract void doStart();

    public void process(Batch batch) {
        timer.addTime(System.currentTimeMillis() - startTime);
        doProcess(batch);
        startTime = System.currentTimeMillis();
    }
    protected abstract void doProcess(Batch batch);

    // Emitted batches go through the timed processing
    @Override
    public void emit(Batch batch) {
        process(batch);
    }
}
