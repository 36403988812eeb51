/*
 * Extends TaskReport with a flag that records whether the task hit its time limit; the flag is
 * carried on the stream and in XContent.
 */
package io.siren.federate.core.task;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TimedOutTaskReport extends TaskReport {
    private boolean timedOut;

    public TimedOutTaskReport() {}

    public TimedOutTaskReport(StreamInput in) throws IOException {
        super(in);

        // The flag is read after the base fields, matching writeTo, which writes it last.
        timedOut=in.readBoolean();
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
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        super.toXContent(builder, params);
        // timed_out follows the base timestamp and uploads fields inside the object the caller
        // opened.
        builder.field("timed_out", timedOut);
        return builder;
    }

}
