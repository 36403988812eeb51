package io.siren.federate.core.action.planner;

import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A planner request that explains the plan of a search request.
 */
public class ExplainRequest extends SinglePlannerRequest {

    public ExplainRequest() {
        super();
    }

    public ExplainRequest(SearchRequest searchRequest) {
        super(searchRequest);
    }

    public ExplainRequest(StreamInput in) throws IOException {
        super(in);
    }
}
