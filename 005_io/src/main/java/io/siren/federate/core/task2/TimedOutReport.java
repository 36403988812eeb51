/*
 * Extends TaskReport with a timed-out flag, serialised after the base fields and written as
 * timed_out after the base XContent. The StreamInput constructor reads the flag in the same
 * position where writeTo writes it, and any further subclass has to keep that order.
 */
package io.siren.federate.core.task2;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class TimedOutReport extends TaskReport {

    /**
     * Defaults to false; only setTimedOut changes it.
     */
    private boolean timedOut;
    
    public TimedOutReport() {
    }
    
    public TimedOutReport(StreamInput in) throws IOException {
        super(in);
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
