/*
 * Extends the base report with a timed-out flag that is serialized after the base fields and
 * rendered as timed_out after the base content. Reading and writing must keep that order: base
 * fields first, then the boolean.
 */
package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A base task report that can be timed out
 *
 */
public abstract class TimeoutTaskReport extends TaskReport {

    /**
     * A flag for when this task has been timed out
     */
    private boolean timedOut;

    public TimeoutTaskReport() {
    }

    public TimeoutTaskReport(StreamInput in) throws IOException {
        super(in);
        timedOut = in.readBoolean();
    }

    /**
     * Nothing in this class sets the flag, so it stays false, and serializes as false, until a
     * caller sets it.
     */
    public void setTimedOut(boolean timedOut){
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
