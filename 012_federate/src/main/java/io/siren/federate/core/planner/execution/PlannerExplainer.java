/*
 * Builds an explain map for one executed search. The task node response is rendered to a JSON map,
 * a "dot" graph string of its node is added, and the PlannerReport timings go under "stats".
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.planner.DotGraphBuilder;
import io.siren.federate.core.planner.dispatch.TaskNodeResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlannerExplainer {
    private static final Logger LOG = LoggerFactory.getLogger(PlannerExplainer.class);

    /**
     * Returns a present Optional or throws. An IOException while serialising is logged, then
     * rethrown as an ElasticsearchException.
     */
    public Optional<Map<String, Object>> explain(TaskNodeResponse rootNode, PlannerReport plannerReport) {
        try {
            // rootNode
            BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            // The true argument keeps key order, and v2() is the map half of the returned tuple.
            Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();

            DotGraphBuilder dot = new DotGraphBuilder();
            String queryPlanDot = dot.toDot(rootNode.getNode());
            // Written into the same map as the response fields, so it would replace a top-level
            // "dot" key from the response.
            map.put("dot", queryPlanDot);

            // planning stats
            BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            // PlannerReport marks itself as a fragment, so the helper wraps its stage objects in
            // an enclosing object before it is parsed back into a map.
            map.put("stats", XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());

            return Optional.of(map);
        } catch (IOException e) {
            LOG.error("Error while serialising query planning explanation", e);
            throw new ElasticsearchException(e);
        }
    }

}
