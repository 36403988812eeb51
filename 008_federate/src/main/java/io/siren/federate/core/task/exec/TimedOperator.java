package io.siren.federate.core.task.exec;

/**
 * Times the gaps between items, not process itself. Each accept2 adds the milliseconds elapsed
 * since finish() or since the previous process returned.
 */
public abstract class TimedOperator<T, U> implements Operator2<T, U> {

    private final TimingReport.NamedTimeRecorder timer;
    private long startTime;

    public TimedOperator() {
        timer = new TimingReport.NamedTimeRecorder(name());
    }

    protected abstract String name();

    @Override
    public void setReport(final TimingReport report) {
        report.addRecorder(timer);
    }

    @Override
    public void finish() {
        startTime = System.currentTimeMillis();
        onStart();
    }

    protected abstract void onStart();

    @Override
    public void accept2(final U item) {
        timer.addTime(System.currentTimeMillis() - startTime);
        process(item);
        // The clock restarts after process, so process's own duration is left out of the total.
        startTime = System.currentTimeMillis();
    }

    protected abstract void process(final U item);
}
