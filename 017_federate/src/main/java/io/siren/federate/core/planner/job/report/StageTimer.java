/*
 * Records the start and end wall-clock times of one named stage and writes them through
 * TimingXContent as an object named after the stage. start is meant to come before end, and end
 * keeps the latest time it has seen.
 */
package io.siren.federate.core.planner.job.report;

import io.siren.federate.core.task.TimingXContent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class StageTimer implements ToXContent {

    private static final String TOOK_KEY = "took";
    private static final String START_IN_MILLIS_KEY = "start_in_millis";
    private static final String END_IN_MILLIS_KEY = "end_in_millis";

    /** Friendly name of the stage being timed */
    private final String name;
    /** Time start job in millis: 0 if not set */
    private long startMillis;
    /** Time end job in millis: 0 if not set */
    private final AtomicLong endMillis;

    public StageTimer(String key) {
        this.name = key;
        this.endMillis = new AtomicLong();
    }

    /**
     * Setting the end time equal to the start time means that, until end is called, the end equals
     * the start rather than being 0.
     */
    public void start() {
        long start = System.currentTimeMillis();
        startMillis = start;
        endMillis.set(start);
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * updateAndGet with max keeps the latest end, so ends at 105 then 103 leave 105. If end runs
     * before start, startMillis stays 0 until start overwrites both fields.
     */
    public void end() {
        long end = System.currentTimeMillis();
        endMillis.updateAndGet(prev -> Math.max(prev, end));
    }

    public long getEndMillis() {
        return endMillis.get();
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(name);
        TimingXContent.writeTiming(
                builder,
                TOOK_KEY, START_IN_MILLIS_KEY, END_IN_MILLIS_KEY,
                startMillis, getEndMillis()
        );
        builder.endObject();

        return builder;
    }

}
