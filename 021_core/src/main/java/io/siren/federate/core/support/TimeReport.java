package io.siren.federate.core.support;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Time taken by one named step of a request. The step may be stopped, or marked, several times by
 * concurrent tasks: the last call gives the end time.
 */
public class TimeReport implements ToXContentFragment {

    private final String name;
    private final AtomicInteger steps = new AtomicInteger();
    private volatile long startNanos = -1;
    private volatile long endNanos = -1;

    public TimeReport(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        endNanos = System.nanoTime();
    }

    /**
     * Counts one more finished part of the step, and moves the end time to now.
     */
    public void markStep() {
        steps.incrementAndGet();
        endNanos = System.nanoTime();
    }

    /**
     * -1 while the step has not been both started and stopped.
     */
    public long getTookInMillis() {
        if (startNanos < 0 || endNanos < startNanos) {
            return -1;
        }
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(name);
        builder.field("took_in_millis", getTookInMillis());
        if (steps.get() > 0) {
            builder.field("steps", steps.get());
        }
        builder.endObject();
        return builder;
    }
}
