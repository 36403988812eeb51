/*
 * Carries a planner explanation as a generic map, sends it between nodes with the generic map
 * codec and renders it as one JSON object of its entries.
 */
package io.siren.federate.core.action.planner;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The explanation of the plan of a search request, as a map of its parts.
 */
public class ExplainResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, Object> explanation;

    public ExplainResponse(Map<String, Object> explanation) {
        // The given map is kept as is, not copied, and getExplanation returns that same map.
        this.explanation = explanation;
    }

    public ExplainResponse(StreamInput in) throws IOException {
        super(in);
        this.explanation = in.readGenericMap();
    }

    public Map<String, Object> getExplanation() {
        return explanation;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeGenericMap(explanation);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // builder.map writes the entries as one object, so a map {a=1} renders as {"a":1}.
        return builder.map(explanation);
    }
}
