/*
 * Replies to a close point in time request with a REST status, which crosses nodes through writeTo
 * and the stream constructor. The JSON body is always an empty object, so the status is not part
 * of it.
 */
package io.siren.federate.core.action.planner.ref;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class ClosePitResponse
        extends ActionResponse
        implements ToXContentObject {

    private final RestStatus status;

    public ClosePitResponse(RestStatus status) {
        this.status = status;
    }

    public ClosePitResponse(StreamInput in)
            throws IOException {
        super(in);
        status = RestStatus.readFrom(in);
    }

    public RestStatus status() {
        return status;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.endObject();
        return builder;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        RestStatus.writeTo(out, status);
    }
}
