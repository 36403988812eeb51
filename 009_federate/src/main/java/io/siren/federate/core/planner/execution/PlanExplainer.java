/*
 * Turns an executed action tree and its planning report into one map for an explain output. The
 * root response is serialized to JSON and parsed back into a map. A Graphviz dot rendering of the
 * action tree is then added under dot, and the planning report, converted the same way, under
 * stats. An IOException is logged and rethrown as ElasticsearchException, so a returned Optional
 * always holds the map.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.planner.PlanningReport;
import io.siren.federate.core.planner.PlanGraphvizWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanExplainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlanExplainer.class);

    public Optional<Map<String, Object>> explain(ActionNodeResponse rootNode, PlanningReport planningReport) {
        try {
            BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            // Passing true keeps field order, and v2 holds the map itself; v1 would be the content
            // type.
            Map map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
            // generate dot file
            PlanGraphvizWriter dot = new PlanGraphvizWriter();
            String queryPlanDot = dot.toDot(rootNode.getNode());
            map.put("dot", queryPlanDot);
            BytesReference planningReportBytes = XContentHelper.toXContent(planningReport, XContentType.JSON, true);
            map.put("stats", XContentHelper.convertToMap(planningReportBytes, true, XContentType.JSON).v2());
            return Optional.of(map);
        } catch (IOException e) {
            LOGGER.error("Error while serialising query planning explanation", e);
            throw new ElasticsearchException(e);
        }
    }
}
