/*
 * Extends a task report with a timed-out flag, written to the stream after the base fields and
 * shown as "timed_out" in XContent output.
 */
package io.siren.federate.core.task2;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TimedOutReport extends TaskReport {

    /**
     * False until setTimedOut is called.
     */
    private boolean timedOut;

    public TimedOutReport() {
        super();
    }

    public TimedOutReport(StreamInput in) throws IOException {
        super(in);
        // Read after the base fields, mirroring the order in writeTo, since the stream has no
        // field names.
        this.timedOut = in.readBoolean();
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(timedOut);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.toXContent(builder, params);
        builder.field("timed_out", timedOut);
        return builder;
    }
}
