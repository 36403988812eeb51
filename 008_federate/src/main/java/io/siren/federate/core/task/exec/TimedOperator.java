package io.siren.federate.core.task.exec;

/**
 * Times the gaps between items, not emitObject itself. Each forward adds the milliseconds elapsed
 * since finish() or since the previous emitObject returned.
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
    public void forward(final U item) {
        timer.addTime(System.currentTimeMillis() - startTime);
        emitObject(item);
        // The clock restarts after emitObject, so its own duration is left out of the total.
        startTime = System.currentTimeMillis();
    }

    protected abstract void emitObject(final U item);
}
