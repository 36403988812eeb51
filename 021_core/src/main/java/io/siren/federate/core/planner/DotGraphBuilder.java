package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResult;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.action.task.search.SearchTaskResponse;
import io.siren.federate.core.connector.request.EsRequest;
import io.siren.federate.core.planner.execution.task.PrunedTaskNode;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.logical.EmptyRelNode;
import io.siren.federate.core.planner.physical.ElasticsearchJoin;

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

public class DotGraphBuilder {

    /**
     * Wraps any value's string form in a font tag; the result is only valid inside an HTML-like
     * label.
     */
    private String fontColored(Object value, String color) {
        return String.format("<font color=\"%s\">%s</font>", color, value);
    }

    /**
     * Ampersands are replaced first; replacing them after the angle brackets would turn an already
     * escaped &lt; into &amp;lt;.
     */
    private String escapeMarkup(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String boldText(Object value) {
        return String.format("<b>%s</b>", value);
    }

    /**
     * Takes label/value pairs, so an odd count trips the assertion. For example, htmlTable("",
     * "X", "a", "b") gives a borderless header row holding X, then a row whose label cell "a" has
     * only a right border and whose left-aligned value cell holds "b".
     */
    private String htmlTable(String... parts) {
        assert parts.length % 2 == 0;

        final StringBuilder sb = new StringBuilder();
        // The first pair is the header and uses the borderless attributes for both cells; every
        // later row uses the label and value attributes.
        final Map<String, String> headerAttributes = Collections.singletonMap("border", "0");
        final Map<String, String> labelCellAttributes = Collections.singletonMap("sides", "R");
        final Map<String, String> valueCellAttributes = new HashMap<>();
        valueCellAttributes.put("border", "0");
        valueCellAttributes.put("balign", "left");

        // Turns an attribute map into key="value" pairs separated by spaces, in the map's
        // iteration order.
        final Function<Map<String, String>, String> stringifyAttributes = map -> map.entrySet().stream()
            .map(entry -> String.format("%s=\"%s\"", entry.getKey(), entry.getValue()))
            .collect(Collectors.joining(" "));

        sb.append("<table>");
        for (int i = 0; i < parts.length; i += 2) {
            sb.append(String.format("<tr><td %s>",
                    stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes)))
                .append(parts[i])
                .append(String.format("</td><td %s>",
                        stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes)))
                .append(parts[i + 1])
                .append("</td></tr>");
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Keeps only distinct index names, so three locked shards of one index print as a one-entry
     * set such as [idx]; HashSet gives no defined order for several names.
     */
    private String formatShards(List<SearchLock.LockedShard> shards) {
        final Set<String> set = new HashSet<>();
        for (SearchLock.LockedShard shard : shards) {
            set.add(shard.getIndex());
        }
        return set.toString();
    }

    /**
     * Any throwable becomes N/A, for example a ClassCastException when the response value has
     * another type, so one bad figure does not stop the rendering.
     */
    private String safeGet(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            return "N/A";
        }
    }

    private void appendNode(StringWriter writer, TaskNode taskNode, Set<Integer> hashes) {
        final int hash = taskNode.hashCode();
        // Nodes are identified by hashCode, so a hash code already in the set means the node
        // statement was written before.
        if (hashes.add(hash) == false) {
            // skip procesed node
            return;
        }

        final StringBuilder sb = new StringBuilder();
        final ActionRequest request = taskNode.getRequest().request();

        final String labelText = taskNode.getPhysicalNode().getClass().getSimpleName();
        final String relId = Integer.toString(taskNode.getPhysicalNode().getId());
        String shape = "box";
        // Requests of any other type keep this plain quoted label and the box shape.
        String label = String.format("\"%s (%s)\"", labelText, relId);

        if (request instanceof EsRequest) {
            EsRequest req = (EsRequest) request;
            // Double angle brackets mark a Graphviz HTML-like label; its contents are escaped
            // wherever they come from index or field names.
            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                    "", boldText(labelText),
                    "relation ID", relId,
                    "indices", escapeMarkup(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                    "projection",  taskNode.getPhysicalNode() instanceof EmptyRelNode ? ""
                            : escapeMarkup(StringUtils.join(taskNode.getPhysicalNode().getRowType().getFieldNames(), ", ")),
                    "total hits", safeGet(() ->
                            Long.toString(((SearchResponse) taskNode.getResponse().getValue()).getHits().getTotalHits().value))
            ));

            // The plaintext shape drops the node outline, leaving the table border as the only
            // frame.
            shape = "plaintext";

        } else if (request instanceof JoinRequest) {
            final JoinRequest joinRequest = (JoinRequest) request;
            // The cast requires that a node with a JoinRequest has an ElasticsearchJoin as its
            // physical node.
            final ElasticsearchJoin rel = (ElasticsearchJoin) taskNode.getPhysicalNode();
            final JoinCondition condition = joinRequest.getCondition();

            // The join condition holds field positions, which are resolved to names through each
            // input's row type.
            final String leftJoinField = rel.getLeftRel().getRowType().getFieldNames().get(condition.getLeftField());
            final String rightJoinField = rel.getRightRel().getRowType().getFieldNames().get(condition.getRightField());

            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                    "", fontColored(boldText(labelText), "blue"),
                    "relation ID", relId,
                    "left", joinRequest.getLeft().getName(),
                    "right", joinRequest.getRight().getName(),
                    "out", joinRequest.getOutput().getName(),
                    "condition", escapeMarkup(String.format("%s == %s", leftJoinField, rightJoinField)),
                    "projection", escapeMarkup(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
                    "data_output_count", safeGet(() -> Long.toString(((JoinResult) taskNode.getResponse().getValue()).getDataOutputCount())),
                    "data_input_count",  safeGet(() -> Long.toString(((JoinResult) taskNode.getResponse().getValue()).getDataInputCount()))
            ));

            shape = "plaintext";
        } else if (request instanceof SearchTaskRequest) {
            final SearchTaskRequest searchRequest = (SearchTaskRequest) request;

            label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                    "", fontColored(boldText(labelText), "red"),
                    "relation ID", relId,
                    "out", searchRequest.getOutput().getName(),
                    "indices", escapeMarkup(formatShards(searchRequest.getLock().getLockedShards())),
                    "projection", escapeMarkup(StringUtils.join(taskNode.getPhysicalNode().getRowType().getFieldNames(), ", ")),
                    "request", escapeMarkup(Strings.toString(searchRequest.getSearchRequest(), true, true)).replace("\n", "<br/>"),
                    "data_output_count", safeGet(() -> Long.toString(((SearchTaskResponse) taskNode.getResponse().getValue()).getDataOutputCount()))
            ));

            shape = "plaintext";
        }

        // The node's hash code doubles as its DOT identifier, which is also what appendEdge uses.
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));

        writer.append(sb.toString());
    }

    /**
     * The parameters are (to, from) but the output reads from -> to; callers pass (parent, child),
     * so edges point from child to parent.
     */
    private void appendEdge(StringWriter writer, TaskNode to, TaskNode from) {
        writer.append(String.format(" %s -> %s;", from.hashCode(), to.hashCode()));
    }

    public String toDot(TaskNode taskNode) {
        final Set<Integer> hashes = new HashSet<>();
        final StringWriter writer = new StringWriter();

        writer.append("digraph {");
        appendSubtree(taskNode, hashes, writer);
        writer.append("}");

        return writer.toString();
    }

    /**
     * The check stops a shared child from being expanded again when a second parent reaches it.
     */
    private void appendSubtree(TaskNode parentNode, Set<Integer> hashes, StringWriter writer) {
        // skip procesed node
        if (hashes.contains(parentNode.hashCode())) {
            return;
        }

        appendNode(writer, parentNode, hashes);

        for (TaskNode child : parentNode.getChildren()) {
            if (child instanceof PrunedTaskNode) {
                // A subgraph whose name starts with cluster is drawn by Graphviz as a framed
                // group; here the frame is dashed and red and marks the pruned subtree.
                writer.append(String.format("subgraph cluster%s {", child.hashCode()))
                    .append("graph[shape=box,style=dashed,color=red];");

                final TaskNode prunedNode = ((PrunedTaskNode) child).getPrunedNode();
                appendSubtree(prunedNode, hashes, writer);

                // The prune's target is drawn in place of the PrunedTaskNode wrapper; this call
                // writes nothing if the recursive walk already added it.
                appendNode(writer, prunedNode, hashes);

                writer.append("}");

                // The edge is written after the cluster is closed, so it links the parent outside
                // the frame to the node inside it.
                appendEdge(writer, parentNode, prunedNode);
            } else {
                // Children are fully expanded before their own statement and edge are written; the
                // hash set turns any repeated appendNode into a no-op.
                appendSubtree(child, hashes, writer);
                appendNode(writer, child, hashes);
                appendEdge(writer, parentNode, child);
            }
        }
    }

    /**
     * Returns an empty string when no item carries DOT metadata. Otherwise it returns one digraph
     * with each item's graph as a labelled cluster.
     */
    public String mergeDots(MultiPlannerResponse.PlannerItemResponse[] items) {
        final StringWriter writer = new StringWriter();

        for (int i = 0; i < items.length; i++) {
            if (items[i].isFailed() == false) {
                final PlannerResponse response = (PlannerResponse) items[i].getFuture().get();

                if (response.getMetadata() != null && response.getMetadata().get("dot") != null) {
                    // The outer digraph header is written only once the first graph is found,
                    // which keeps the empty buffer as the "nothing found" signal.
                    if (writer.getBuffer().length() == 0) {
                        writer.append("digraph {");
                    }

                    final String dot = response.getMetadata().get("dot").toString();
                    // Numbers are one-based positions in the full item array, failed items
                    // included. If items[0] failed and items[1] carries "digraph {a;}", the result
                    // is digraph {subgraph cluster2 { label="Search 2";a;}}.
                    final int searchId = i + 1;

                    // Only the leading "digraph {" is rewritten; the graph's own closing brace
                    // then closes the subgraph.
                    writer.append(dot.replaceFirst("digraph \\{",
                            String.format("subgraph cluster%s { label=\"Search %s\";", searchId, searchId)));
                }
            }
        }

        if (writer.getBuffer().length() == 0) {
            return "";
        } else {
            writer.append("}");
            return writer.toString();
        }
    }
}
