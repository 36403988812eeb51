/*
 * Base operator that times itself: a named timer adds up the wall-clock milliseconds from start,
 * or from the previous emit, to each emit. Time spent in process, which handles each emitted
 * result, is left out.
 */
package io.siren.federate.core.task.pipeline;

public abstract class AbstractOperator<T, U> implements Operator2<T, U> {

    /**
     * getTimerName runs here, before subclass constructors, so it must not read subclass fields.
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

    @Override
    public void emit(U result) {
        timer.addTime(System.currentTimeMillis() - startTime);
        process(result);
        startTime = System.currentTimeMillis();
    }
    protected abstract void process(U result);
}
