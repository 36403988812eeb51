/*
 * Reply to a query action: the identity fields kept by DocumentResponseBase plus a validity flag,
 * carried over the transport stream and rendered as JSON with an extra "valid" field.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.config.DocumentResponseBase;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class QueryResponse extends DocumentResponseBase implements ToXContentObject
{
    private boolean valid;

    /**
     * Used before readFrom; valid stays false until the stream is read.
     */
    public QueryResponse()
    {
    }

    public QueryResponse(String id, Long version, boolean found, boolean valid)
    {
        super(id, version, found);
        this.valid = valid;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    /**
     * Base fields come first and the flag last, the same order writeTo uses; changing one side
     * alone would misread the stream.
     */
    @Override
    public void readFrom(StreamInput in) throws IOException
    {
        super.readFrom(in);
        this.valid = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException
    {
        super.writeTo(out);
        out.writeBoolean(this.valid);
    }

    @Override
    protected void writeXContentFields(XContentBuilder builder) throws IOException
    {
        super.writeXContentFields(builder);
        builder.field("valid", this.valid);
    }

}
