/*
 * Collects named elapsed-time totals from pipeline stages, sends them over the transport layer and
 * renders them as XContent. Each stage registers one NamedTimeRecorder through addRecorder and
 * keeps adding milliseconds to it. The report writes its recorders in insertion order and renders
 * them as one object with a name_took entry for each. Reading and writing must stay matched: each
 * recorder is a string name followed by a long total.
 */
package io.siren.federate.core.task.exec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.siren.federate.core.task.ReportFormatter;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class TimingReport implements Writeable, ToXContentObject {

    /**
     * Recorders are kept in insertion order, and duplicate names are not checked.
     */
    private final List<NamedTimeRecorder> recorders;

    public TimingReport() {
        this.recorders = new ArrayList<>();
    }

    public TimingReport(final StreamInput in) throws IOException {
        // Reads the recorders back in the order writeTo wrote them, each through the stream
        // constructor of NamedTimeRecorder.
        this.recorders = in.readCollectionAsList(NamedTimeRecorder::new);
    }

    public void addRecorder(final NamedTimeRecorder namedTimeRecorder) {
        recorders.add(namedTimeRecorder);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeCollection(recorders);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        for (final NamedTimeRecorder recorder : recorders) {
            recorder.toXContent(builder, params);
        }
        builder.endObject();
        return builder;
    }

    public static class NamedTimeRecorder implements Writeable, ToXContentFragment {

        private final String name;
        /**
         * A total starts at zero for a new recorder; a deserialized recorder takes the value that
         * was written.
         */
        private long totalTime;

        public NamedTimeRecorder(final StreamInput in) throws IOException {
            this.name = in.readString();
            this.totalTime = in.readLong();
        }

        public NamedTimeRecorder(final String name) {
            this.name = name;
        }

        public void addTime(final long time) {
            this.totalTime += time;
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            out.writeString(name);
            out.writeLong(totalTime);
        }

        @Override
        public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
            // The key is the recorder name with "_took" appended, so a recorder named tap is
            // rendered as tap_took.
            ReportFormatter.writeTime(builder, name + "_took", totalTime);
            return builder;
        }
    }
}
