package io.siren.federate.core.planner;

import io.siren.federate.connector.action.task.ConnectorSearchTaskRequest;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResponse;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.action.task.search.SearchTaskResponse;
import io.siren.federate.core.planner.pit.PitRel;
import io.siren.federate.core.planner.execution.task.PrunedTaskNode;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.searchcontext.EsSearchRequest;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;

public class DotRenderer {

    /**
     * Wraps the value's string form in a font tag; putting bold inside it gives a colored bold
     * title.
     */
    private String fontColor(Object o, String color) {
        return String.format("<font color=\"%s\">%s</font>", color, o);
    }

    private String bold(Object o) {
        return String.format("<b>%s</b>", o);
    }

    /**
     * The first pair becomes a borderless header row and the rest become label/value rows. Pairs
     * alternate label and value, and the assert demands an even count, since an odd one would read
     * past the end at pairs[i + 1].
     */
    private String htmlTable(String... pairs) {
        assert pairs.length % 2 == 0;

        StringBuilder sb = new StringBuilder();
        Map<String, String> headerAttributes = Collections.singletonMap("border", "0");
        Map<String, String> labelCellAttributes = Collections.singletonMap("sides", "R");
        Map<String, String> valueCellAttributes = new HashMap<>();
        valueCellAttributes.put("border", "0");
        valueCellAttributes.put("balign", "left");
        Function<Map<String, String>, String> stringifyAttributes = (map) ->
            map.entrySet().stream().map(entry -> String.format("%s=\"%s\"", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(" "));

        sb.append("<table>");
        for (int i = 0; i < pairs.length; i += 2) {
            // Row 0 uses the header attributes for both cells. Later rows give only the label cell
            // a right-side border, and left-align the line breaks in the value cell so that
            // multi-line JSON stays flush left.
            sb.append(String.format("<tr><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes)))
                .append(pairs[i])
                .append(String.format("</td><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes)))
                .append(pairs[i + 1])
                .append("</td></tr>");
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Collects the index names of the locked shards into a set, so several shards of one index
     * show once; for example, shards 0 and 1 of one index give a one-element set. The order of the
     * set is not fixed.
     */
    private String shardIdSet(List<SearchLocks.SearchLockShard> shards) {
        Set<String> set = new HashSet<>();
        for (SearchLocks.SearchLockShard shard : shards) {
            set.add(shard.getIndexName());
        }
        return set.toString();
    }

    // Index and field names may hold "&", which the HTML-like label takes as markup.
    private String escape(String text) {
        // The ampersand must be replaced first; if it were done later, the entities made for < and
        // > would become &amp;lt; and &amp;gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Any throwable, such as a missing response or a cast to the wrong response type, gives "N/A",
     * so one unreadable count never stops the whole rendering.
     */
    private String safeGet(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            return "N/A";
        }
    }

    private void appendNode(StringWriter writer, TaskNode taskNode, Set<Integer> hashes) {
        // The hash code is both the DOT node ID and the duplicate key; Set.add returns false when
        // the hash is already present, so a node is written at most once.
        int hash = taskNode.hashCode();
        if (!hashes.add(hash)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        ActionRequest request = taskNode.getRequest().request();
        String labelText = taskNode.getRelation().getClass().getSimpleName();
        String relId = Integer.toString(taskNode.getRelation().getId());
        String shape = "box";
        // Fallback for request types not matched below: a quoted plain label such as "Name (7)"
        // drawn in a box.
        String label = String.format("\"%s (%s)\"", labelText, relId);
        if (request instanceof EsSearchRequest) {
            EsSearchRequest req = (EsSearchRequest) request;
            // Search
            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                "", bold(labelText),
                "relation ID", relId,
                "indices", escape(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                "projection", taskNode.getRelation() instanceof PitRel ? "" :
                    escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                "total hits", safeGet(() -> Long.toString(
                    ((SearchResponse) taskNode.getResponse().getActionResponse()).getHits().getTotalHits().value))
            ));
            // Plaintext removes Graphviz's own outline, so the table border forms the node.
            shape = "plaintext";
        } else if (request instanceof JoinRequest) {
            JoinRequest joinRequest = (JoinRequest) request;
            // Join
            DistributedJoin rel = (DistributedJoin) taskNode.getRelation();
            JoinCondition condition = joinRequest.getCondition();
            // The condition's keys are used as positions in each input's field list to find the
            // join field names shown in the condition row.
            String leftJoinField = rel.getLeftInput().getRowType().getFieldNames().get(condition.getLeftKeys());
            String rightJoinField = rel.getRightInput().getRowType().getFieldNames().get(condition.getRightKeys());
            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                "", fontColor(bold(labelText), "blue"),
                "relation ID", relId,
                "left", joinRequest.getLeft().getIdentifier(),
                "right", joinRequest.getRight().getIdentifier(),
                "out", joinRequest.getOutput().getIdentifier(),
                "condition", escape(String.format("%s == %s", leftJoinField, rightJoinField)),
                "projection", escape(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
                "data_output_count",
                safeGet(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getOutputCount())),
                "data_input_count",
                safeGet(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getInputCount())))
            );
            shape = "plaintext";
        } else if (request instanceof SearchTaskRequest) {
            SearchTaskRequest searchRequest = (SearchTaskRequest) request;
            // Search task
            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                "", fontColor(bold(labelText), "red"),
                "relation ID", relId,
                "out", searchRequest.getOutput().getIdentifier(),
                "indices", escape(shardIdSet(searchRequest.getLocks().getShardKeys())),
                "projection", escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                "request", escape(Strings.toString(searchRequest.getSource(), true, true)).replace("\n", "<br/>"),
                "data_output_count",
                safeGet(() -> Long.toString(((SearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
            ));
            shape = "plaintext";
        } else if (request instanceof ConnectorSearchTaskRequest) {
            ConnectorSearchTaskRequest searchRequest = (ConnectorSearchTaskRequest) request;
            // Connector search
            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                "", fontColor(bold(labelText), "green"),
                "relation ID", relId,
                "out", searchRequest.getTaskClass().getName(),
                "indices", escape(Arrays.toString(searchRequest.getIndices())),
                "projection", escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                "data_output_count",
                safeGet(() -> Long.toString(((ConnectorSearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
            ));
            shape = "plaintext";
        }
        // Dot
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
        writer.append(sb.toString());
    }

    private void appendEdge(StringWriter writer, TaskNode parent, TaskNode child) {
        // Edges point from child to parent, so the arrows follow the data toward the node that
        // consumes it.
        writer.append(String.format(" %s -> %s;", child.hashCode(), parent.hashCode()));
    }

    public String toDot(TaskNode taskNode) {
        // One hash set serves the whole walk, so nodes shared between branches are written once.
        Set<Integer> hashes = new HashSet<>();
        StringWriter writer = new StringWriter();
        writer.append("digraph {");
        appendTree(taskNode, hashes, writer);
        writer.append("}");
        return writer.toString();
    }

    private void appendTree(TaskNode parentNode, Set<Integer> hashes, StringWriter writer) {
        // A node already written is not walked again, which also keeps its subtree from being
        // repeated.
        if (hashes.contains(parentNode.hashCode())) {
            return;
        }
        // appendNode adds this node's hash here, so the later appendNode calls for children that
        // were just walked return at once; the edge is still added.
        appendNode(writer, parentNode, hashes);
        for (TaskNode child : parentNode.getChildren()) {
            if (child instanceof PrunedTaskNode) {
                // A pruned child is drawn inside a dashed red cluster named after the wrapper's
                // hash, and the edge goes to the wrapped node, not to the wrapper.
                writer.append(String.format("subgraph cluster%s {", child.hashCode()))
                    .append("graph[shape=box,style=dashed,color=red];");
                TaskNode prunedNode = ((PrunedTaskNode) child).getPrunedNode();
                appendTree(prunedNode, hashes, writer);
                appendNode(writer, prunedNode, hashes);
                writer.append("}");
                appendEdge(writer, parentNode, prunedNode);
            } else {
                appendTree(child, hashes, writer);
                appendNode(writer, child, hashes);
                appendEdge(writer, parentNode, child);
            }
        }
    }

    /**
     * Items that failed, or whose metadata has no "dot" entry, are skipped; the outer digraph
     * header is written only when the first usable graph is found.
     */
    public String combineDots(MultiPlannerResponse.Item[] items) {
        StringWriter writer = new StringWriter();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isFailure()) continue;
            PlannerResponse response = items[i].getResponse().get();
            if (response.getMetadata() == null) {
                continue;
            }
            if (response.getMetadata().get("dot") == null) {
                continue;
            }
            if (writer.getBuffer().length() == 0) {
                writer.append("digraph {");
            }
            String dot = response.getMetadata().get("dot").toString();
            // The cluster number comes from the array position, not from a count of drawn graphs,
            // so if item 0 failed, item 1 is labelled "Search 2".
            int searchId = i + 1;
            // Only the first "digraph {" is swapped for a labelled subgraph header, and the inner
            // graph's own closing brace then closes that subgraph.
            writer.append(dot.replaceFirst("digraph \\{", String.format(
                "subgraph cluster%s { label=\"Search %s\";", searchId, searchId)));
        }
        // If no graph was usable, the buffer is still empty, and an empty string is returned
        // instead of an empty digraph.
        if (writer.getBuffer().length() == 0) {
            return "";
        }
        writer.append("}");
        return writer.toString();
    }
}
