package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Writes the timing of a unit of work into an object the caller has opened.
 */
public final class TimingXContent {

    private TimingXContent() {
    }

    /**
     * Writes "<took>_in_millis" (and "<took>" in human-readable output) with stop - start, then the
     * start and stop timestamps. For example, start 1000 and stop 1250 give took_in_millis 250.
     */
    public static XContentBuilder writeTiming(XContentBuilder builder, String tookField, String startField, String stopField,
                                              long start, long stop) throws IOException {
        builder.humanReadableField(tookField + "_in_millis", tookField, new TimeValue(stop - start));
        builder.field(startField, start);
        builder.field(stopField, stop);
        return builder;
    }
}
