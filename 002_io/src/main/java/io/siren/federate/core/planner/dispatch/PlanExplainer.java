/*
 * Builds the explain map for one executed tree: the response tree is serialised to JSON and read
 * back as an ordered map, then a "dot" graph of the tree and a "stats" map of the planner report
 * are added to it.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.planner.DotGraphBuilder;
import io.siren.federate.core.planner.task.TaskNodeResponse;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanExplainer {

    private static final Logger logger = LoggerFactory.getLogger(PlanExplainer.class);

    public Map<String, Object> explain(TaskNodeResponse rootNode, PlannerReport plannerReport) {
        try {
            // The true flag asks for human-readable output, so timing fields also get their
            // readable form.
            final BytesReference bytes = XContentHelper.toXContent(rootNode, XContentType.JSON, true);
            final Map<String, Object> map = XContentHelper.convertToMap(
                    bytes, true, XContentType.JSON
            ).v2();
            DotGraphBuilder dot = new DotGraphBuilder();
            final String queryPlanDot = dot.toDot(rootNode.getNode());
            map.put("dot", queryPlanDot);
            // PlannerReport declares itself a fragment, so the helper wraps its fields in an
            // enclosing object before it is parsed.
            final BytesReference planningReportBytes = XContentHelper.toXContent(plannerReport, XContentType.JSON, true);
            map.put("stats", XContentHelper.convertToMap(
                    planningReportBytes, true, XContentType.JSON
            ).v2());
            return map;
        } catch (IOException e) {
            logger.error("Error while serialising query planning explanation", e);
            // Serialisation errors become an unchecked ElasticsearchException, which fails the
            // calling async stage.
            throw new ElasticsearchException(e);
        }
    }
}
