package io.siren.federate.core.planner;

import io.siren.federate.connector.search3.ConnectorSearchRequest;
import io.siren.federate.connector.search3.ConnectorSearchResponse;
import io.siren.federate.core.action.join.JoinCondition;
import io.siren.federate.core.action.join.JoinNodesRequest;
import io.siren.federate.core.action.join.JoinNodesResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.planner.SchemaResponse.PlannerItem;
import io.siren.federate.core.action.shard.context.ContextIds.ShardTarget;
import io.siren.federate.core.action.search.SearchTaskRequest;
import io.siren.federate.core.action.search.SearchTaskResponse;
import io.siren.federate.core.planner.execution.tasks.CachedTaskNode;
import io.siren.federate.core.planner.execution.tasks.TaskNode;
import io.siren.federate.core.planner.physical.EquiJoinRel;
import io.siren.federate.core.planner.pit.PitScanRel;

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
import org.elasticsearch.action.search.d;
import org.elasticsearch.common.Strings;

public class PlanDotWriter {
    /**
     * The text is not escaped, so callers pass text that is already marked up, such as the output
     * of boldText.
     */
    private String colorText(Object text, String color) {
        return String.format("<font color=\"%s\">%s</font>", color, text);
    }

    private String boldText(Object text) {
        return String.format(
                "<b>%s</b>",
                text);
    }

    /**
     * The & is replaced first so the ampersands of the entities added next are not escaped again;
     * for example a<b becomes a&lt;b, not a&amp;lt;b.
     */
    private String escapeLabel(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Takes alternating keys and values and builds one table row per pair. The first pair is a
     * header row whose two cells both have border=0. Later rows give the key cell a border on its
     * right side only and left-align the lines of the value cell. For example, ("", "<b>X</b>",
     * "relation ID", "7") yields two rows. Keys and values are inserted unescaped, so callers
     * escape any free text.
     */
    private String buildTable(String... kv) {
        // This is only checked when assertions are enabled; otherwise an odd count makes kv[i + 1]
        // throw ArrayIndexOutOfBoundsException on the last key.
        assert kv.length % 2 == 0; // sanity check
        StringBuilder sb = new StringBuilder();
        Map<String, String> argsHeader = Collections.singletonMap("border", "0");
        Map<String, String> argsKey = Collections.singletonMap("sides", "R");
        Map<String, String> argsValue = new HashMap<>();
        argsValue.put("border", "0");
        argsValue.put("balign", "left");

        // Turns an attribute map into space-separated key="value" pairs, such as border="0"
        // balign="left", in the map's iteration order.
        Function<Map<String, String>, String> argsToText = (args) -> args.entrySet().stream()
                .map((entry) -> String.format("%s=\"%s\"", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(" "));

        sb.append("<table>");

        for (int i = 0; i < kv.length; i += 2) {
            sb
                    .append(
                            String.format(
                                    "<tr><td %s>", argsToText.apply(i == 0 ? argsHeader : argsKey)))
                    .append(kv[i])
                    .append(
                            String.format(
                                    "</td><td %s>", argsToText.apply(i == 0 ? argsHeader : argsValue)))
                    .append(kv[i + 1])
                    .append("</td></tr>");
        }

        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Collapses shard targets to their distinct index names, so three shards of index a and one of
     * index b print as a two-element set such as [a, b], in HashSet order.
     */
    private String describeShards(List<ShardTarget> shards) {
        Set<String> set = new HashSet<>();
        for (ShardTarget shard : shards) {
            set.add(shard.getIndex());
        }
        return set.toString();
    }

    /**
     * Any Throwable yields N/A, such as a null response or a result of another type that fails the
     * cast, so the label still gets built.
     */
    private String safeGet(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            return "N/A";
        }
    }

    /**
     * The node's hash code serves both as its DOT node id and as its key in visited, so the edges
     * from writeEdge refer to the same ids.
     */
    private void writeNode(StringWriter sw, TaskNode node, Set<Integer> visited) {
        int hash = node.hashCode();

        // Set.add returns false for a hash already seen, so a repeated call for the same node
        // writes nothing.
        if (!visited.add(hash)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        ActionRequest request = node.getRequestBuilder().request();
        String shape = "box";
        String label = node.getPhysicalRelation().getClass().getSimpleName();
        String relationId = Integer.toString(node.getPhysicalRelation().getId());
        // This is the default quoted label, for example "ScanRel (3)" for a relation with id 3.
        // The branches below replace it with an HTML-like label wrapped in <<...>>, which Graphviz
        // reads unquoted.
        String shortLabel = String.format("\"%s (%s)\"", label, relationId);

        // For a request of type d, the table lists the request's indices joined by commas and the
        // hit total read from a SearchResponse result. The projection is left empty when the
        // relation is a PitScanRel.
        if (request instanceof d req) {
            shortLabel = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildTable(
                            "",
                            boldText(label),
                            "relation ID",
                            relationId,
                            "indices", escapeLabel(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                            "projection",
                            node.getPhysicalRelation() instanceof PitScanRel
                                    ? ""
                                    : escapeLabel(StringUtils.join(node.getPhysicalRelation().getRowType().getFieldNames(), ", ")),
                            "total hits",
                            safeGet(
                                    () -> Long
                                            .toString(((SearchResponse) node.getResponse().getResult()).getHits()
                                                    .getTotalHits().value))));

            // With plaintext, Graphviz draws no outer node box, so the table is the visible shape.
            shape = "plaintext";

        } else if (request instanceof JoinNodesRequest jreq) {
            // The cast assumes every join request belongs to an EquiJoinRel. The condition's keys
            // are field positions in each input's row type; for left fields [id, name] and a left
            // key of 1, the condition shows name.
            EquiJoinRel joinRel = (EquiJoinRel) node.getPhysicalRelation();
            JoinCondition condition = jreq.getCondition();
            String leftKey = joinRel.getLeftNode().getRowType().getFieldNames().get(condition.getLeftKey());
            String rightKey = joinRel.getRightNode().getRowType().getFieldNames().get(condition.getRightKey());

            // The join label is blue. It shows the data ids of both inputs and the output, and
            // both counts come from a JoinNodesResponse result.
            shortLabel = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildTable(
                            "",
                            colorText(boldText(label), "blue"),
                            "relation ID",
                            relationId,
                            "left",
                            jreq.getLeftInput().getId(),
                            "right",
                            jreq.getRightInput().getId(),
                            "out", jreq.getOutputDataId().getId(),
                            "condition",
                            escapeLabel(String.format(
                                    "%s == %s",
                                    leftKey,
                                    rightKey)),
                            "projection",
                            escapeLabel(StringUtils.join(joinRel.getRowType().getFieldNames(), ", ")),
                            "data_output_count",
                            safeGet(
                                    () -> Long
                                            .toString(((JoinNodesResponse) node.getResponse().getResult())
                                                    .getOutputCount())),
                            "data_input_count",
                            safeGet(
                                    () -> Long
                                            .toString(((JoinNodesResponse) node.getResponse().getResult())
                                                    .getInputCount()))));

            shape = "plaintext";
        } else if (request instanceof SearchTaskRequest ereq) {
            // The query JSON is pretty-printed and escaped inline, with each newline turned into
            // <br/> so the query spans several lines in the cell. Unlike escapeLabel, this leaves
            // double quotes as they are.
            shortLabel = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildTable(
                            "",
                            colorText(boldText(label), "red"),
                            "relation ID",
                            relationId,
                            "out", ereq.getOutputDataId().getId(),
                            "indices", escapeLabel(describeShards(ereq.getContextIds().getShards())),
                            "projection", escapeLabel(StringUtils.join(node.getPhysicalRelation().getRowType().getFieldNames(), ", ")),
                            "request",
                            Strings.toString(ereq.getQuery(), true, true)
                                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>"),
                            "data_output_count",
                            safeGet(
                                    () -> Long.toString(((SearchTaskResponse) node.getResponse().getResult()).getCount()))));

            shape = "plaintext";
        } else if (request instanceof ConnectorSearchRequest ereq) {
            // The connector label is green. Its indices print through Arrays.toString, like [a,
            // b].
            shortLabel = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildTable(
                            "",
                            colorText(boldText(label), "green"),
                            "relation ID",
                            relationId,
                            "out", ereq.getOutputDataId().getId(),
                            "indices", escapeLabel(Arrays.toString(ereq.getIndices())),
                            "projection",
                            escapeLabel(StringUtils.join(node.getPhysicalRelation().getRowType().getFieldNames(), ", ")),
                            "data_output_count",
                            safeGet(
                                    () -> Long
                                            .toString(((ConnectorSearchResponse) node.getResponse().getResult())
                                                    .getCount()))));

            shape = "plaintext";
        }

        // This writes one statement such as 12345 [shape=plaintext,label=<<...>>]; with no newline
        // after it. DOT accepts statements run together this way.
        sb
                .append(String.format("%s [shape=%s,label=%s];", hash, shape, shortLabel));
        sw.append(sb.toString());
    }

    // Edges point from the child node to its parent.
    private void writeEdge(StringWriter sw, TaskNode rootNode, TaskNode node) {
        // Both ends are hash codes that match the ids writeNode gives, so the edge joins the two
        // nodes that were written.
        sw.append(String.format(" %s -> %s;", node.hashCode(), rootNode.hashCode()));
    }

    /**
     * Each call gets a fresh visited set, so each call renders the whole tree.
     */
    public String toDot(TaskNode rootNode) {
        Set<Integer> visited = new HashSet<>();
        StringWriter sw = new StringWriter();

        sw.append("digraph {");
        writeGraph(rootNode, visited, sw);
        sw.append("}");

        return sw.toString();
    }

    private void writeGraph(TaskNode rootNode, Set<Integer> visited, StringWriter sw) {
        // Returns early for a node already written, so a node shared by several parents is
        // expanded once; each parent still gets its own edge from the loop below.
        if (visited.contains(rootNode.hashCode())) {
            return;
        }

        writeNode(sw, rootNode, visited);

        for (TaskNode child : rootNode.getChildren()) {
            // A CachedTaskNode is not drawn itself. Its pruned node and that node's subtree go
            // inside a subgraph drawn as a dashed red box, and the edge runs from the pruned node
            // to this parent. Graphviz draws a subgraph as a box because its name starts with
            // cluster.
            if (child instanceof CachedTaskNode) {
                sw.append(String.format("subgraph cluster%s {", child.hashCode()))
                        .append("graph[shape=box,style=dashed,color=red];");
                TaskNode pruned = ((CachedTaskNode) child).getPrunedNode();
                writeGraph(pruned, visited, sw);
                // writeGraph has already written the pruned node, so the visited check makes this
                // call write nothing.
                writeNode(sw, pruned, visited);
                sw.append("}");
                writeEdge(sw, rootNode, pruned);
            } else {
                writeGraph(child, visited, sw);

                // Likewise a no-op after writeGraph; it only matters if the child was skipped
                // there, in which case visited stops it too.
                writeNode(sw, child, visited);
                writeEdge(sw, rootNode, child);
            }
        }
    }

    /**
     * Skips failed items and responses whose metadata lacks a dot entry. The digraph header is
     * written only when the first usable DOT arrives, and an empty string is returned when none
     * does.
     */
    public String toCombinedDot(PlannerItem[] responses) {
        StringWriter sw = new StringWriter();

        for (int i = 0; i < responses.length; i++) {
            if (responses[i].isFailure()) {
                continue;
            }

            // The cast assumes each item that did not fail holds a PlannerResponse.
            PlannerResponse response = (PlannerResponse) responses[i].getResponse().get();

            if (response.getMetadata() == null || response.getMetadata().get("dot") == null) {
                continue;
            }

            if (sw.getBuffer().length() == 0) {
                sw.append("digraph {");
            }

            String dot = response.getMetadata().get("dot").toString();
            // The number is the one-based array position, which counts skipped items. So if item 0
            // failed and item 1 has a DOT, its cluster is labelled Search 2.
            int searchId = i + 1;
            // Only the first digraph { is swapped for the cluster header. The DOT's own closing
            // brace then closes the subgraph, and the brace appended after the loop closes the
            // outer digraph.
            dot = dot.replaceFirst(
                    "digraph \\{",
                    String.format(
                            "subgraph cluster%s { label=\"Search %s\";",
                            searchId,
                            searchId));

            sw.append(dot);
        }

        if (sw.getBuffer().length() == 0) {
            return "";
        }

        sw.append("}");

        return sw.toString();
    }
}
