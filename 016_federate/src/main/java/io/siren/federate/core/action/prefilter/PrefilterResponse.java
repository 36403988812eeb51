package io.siren.federate.core.action.prefilter;

import java.io.IOException;
import java.util.Collection;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Answer of the planner prefilter: the indices that can match the search request.
 */
public class PrefilterResponse extends ActionResponse {

    private final String[] indices;

    public PrefilterResponse(Collection<String> indices) {
        this.indices = indices.toArray(String[]::new);
    }

    public PrefilterResponse(StreamInput in) throws IOException {
        super(in);
        this.indices = in.readStringArray();
    }

    public String[] getIndices() {
        return indices;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringArray(indices);
    }
}
