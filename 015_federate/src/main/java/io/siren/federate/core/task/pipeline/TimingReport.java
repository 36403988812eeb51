/*
 * Collects the named timers that pipeline parts register through attachReport, so one report
 * gathers the total of each stage. It is Writeable for transport as a list of name and total
 * pairs. It renders as one XContent object holding a name_took time entry per timer, in
 * registration order.
 */
package io.siren.federate.core.task.pipeline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.core.task.ReportFormatter;

public class TimingReport implements Writeable, ToXContentObject {

    private final List<NamedTimer> timers;

    public TimingReport() {
        this.timers = new ArrayList<>();
    }
    /**
     * Reads timers in the layout writeTo produces, so both must change together.
     */
    public TimingReport(StreamInput in) throws IOException {
        this.timers = in.readCollectionAsList(NamedTimer::new);
    }

    public void addTimer(NamedTimer timer) {
        timers.add(timer);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(timers);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        for (var recorder : timers) {
            recorder.toXContent(builder, params);
        }
        builder.endObject();
        return builder;
    }

    public static class NamedTimer implements Writeable, ToXContentFragment {

        private final String name;
        /**
         * Summed by addTime; the shown callers add System.currentTimeMillis differences, so the
         * unit is milliseconds.
         */
        private long totalTime;

        /**
         * Reads name then total, the order writeTo writes them.
         */
        public NamedTimer(StreamInput in) throws IOException {
            name = in.readString();
            totalTime = in.readLong();
        }

        public NamedTimer(String name) {
            this.name = name;
        }

        public void addTime(long time) {
            this.totalTime += time;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(name);
            out.writeLong(totalTime);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // A timer named tap writes its total under the key tap_took.
            ReportFormatter.writeTime(builder, name + "_took", totalTime);
            return builder;
        }
    }
}
