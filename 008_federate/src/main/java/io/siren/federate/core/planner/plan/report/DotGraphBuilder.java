package io.siren.federate.core.planner.plan.report;

import io.siren.federate.connector.action.task.ConnectorSearchTaskRequest;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResponse;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.action.task.search.SearchTaskResponse;
import io.siren.federate.core.planner.join.data.AbstractFederateJoin;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.report.TaskNode;
import io.siren.federate.core.planner.pit.PitRel;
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

public class DotGraphBuilder {

    /**
     * Puts the value's string form inside a font tag of the given color, e.g. wrapColor("x",
     * "red") gives <font color="red">x</font>.
     */
    private String wrapColor(final Object o, final String color) {
        return String.format("<font color=\"%s\">%s</font>", color, o);
    }

    private String bold(final Object o) {
        return String.format("<b>%s</b>", o);
    }

    // Builds an HTML table from alternating label/value arguments; the first pair is rendered as the header row.
    private String htmlTable(final String... pairs) {
        // The loop reads pairs[i + 1], so an odd count would run past the end of the array.
        assert pairs.length % 2 == 0;
        final StringBuilder sb = new StringBuilder();
        // Header cells get no border, label cells only a right-side border, and value cells no
        // border with left-aligned line breaks, so multi-line values such as the request row read
        // left-justified.
        final Map<String, String> headerAttributes = Collections.singletonMap("border", "0");
        final Map<String, String> labelCellAttributes = Collections.singletonMap("sides", "R");
        final Map<String, String> valueCellAttributes = new HashMap<>();
        valueCellAttributes.put("border", "0");
        valueCellAttributes.put("balign", "left");
        // Turns an attribute map into space-separated key="value" text; the order of the two
        // value-cell attributes follows HashMap iteration and is not fixed.
        final Function<Map<String, String>, String> stringifyAttributes = map -> map.entrySet().stream()
                .map(entry -> String.format("%s=\"%s\"", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(" "));
        sb.append("<table>");
        // Example: htmlTable("", "X", "relation ID", "7") gives a header row with two borderless
        // cells holding "" and "X", then a row whose label cell "relation ID" has a right border
        // and whose value cell holds "7".
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(String.format("<tr><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes))).append(pairs[i])
                    .append(String.format("</td><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes))).append(pairs[i + 1]).append("</td></tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Several locked shards of one index collapse to a single name; the set's toString yields a
     * bracketed, comma-separated list such as "[a, b]" in no fixed order.
     */
    private String shardIds(final List<SearchLocks.SearchLockShard> shards) {
        final Set<String> set = new HashSet<>();
        for (SearchLocks.SearchLockShard shard : shards)
            set.add(shard.getIndexName());
        return set.toString();
    }

    // Index and field names may hold "&", which the HTML-like label takes as markup.
    private String escape(final String text) {
        // "&" must be replaced first; doing it after the other two would turn the "&lt;" just
        // produced into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // The response may not be available yet, so any failure is shown as "N/A".
    private String safeGet(final Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            return "N/A";
        }
    }

    /**
     * Writes one stage as a plaintext node whose table shows the relational node's class name in
     * dark green, its relation id and the stage's state.
     */
    private void writeStageNode(final StringWriter writer,
                                final StageNode stageNode,
                                final Set<Integer> hashes) {
        final int hash = stageNode.hashCode();
        // Set.add returns false for a hash already present, so the check and the recording happen
        // in one step.
        if (!hashes.add(hash))
            return;
        final StringBuilder sb = new StringBuilder();
        final String labelText = stageNode.getPlan().getRelNode().getClass().getSimpleName();
        final String relId = Integer.toString(stageNode.getPlan().getRelNode().getId());
        String shape = "plaintext";
        String label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable(
                "", wrapColor(bold(labelText), "darkgreen"),
                "relation ID", relId,
                "state", stageNode.getState().name()
        ));
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
        writer.append(sb.toString());
    }

    /**
     * Writes one task node. The label starts as a quoted "ClassName (id)" in a box, which is kept
     * for any request type not matched below; each of the four matched request types replaces it
     * with a plaintext table.
     */
    private void writeTaskNode(final StringWriter writer,
                               final TaskNode taskNode,
                               final Set<Integer> hashes) {
        final int hash = taskNode.hashCode();
        if (!hashes.add(hash))
            return;
        final StringBuilder sb = new StringBuilder();
        final ActionRequest request = taskNode.getRequest().request();
        final String labelText = taskNode.getRel().getClass().getSimpleName();
        final String relId = Integer.toString(taskNode.getRel().getId());
        String shape = "box";
        String label = String.format("\"%s (%s)\"", labelText, relId);
        // Search requests show their indices joined by ", ", the projected field names and the
        // total hit count read from the response.
        if (request instanceof EsSearchRequest) {
            final EsSearchRequest req = (EsSearchRequest) request;
            label = String.format("<<font point-size=\"10\">%s</font>>",
                    htmlTable("",
                            bold(labelText),
                            "relation ID", relId,
                            "indices", escape(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                            "projection", taskNode.getRel() instanceof PitRel ? "" :
                                    escape(StringUtils.join(taskNode.getRel().getRowType().getFieldNames(), ", ")),
                            "total hits",
                            safeGet(() -> Long.toString(((SearchResponse) taskNode.getResponse().getActionResponse()).getHits().getTotalHits().value))));
            shape = "plaintext";
        } else if (request instanceof JoinRequest) {
            final JoinRequest joinRequest = (JoinRequest) request;
            final JoinCondition condition = joinRequest.getCondition();
            // The condition's left and right keys are used as positions in the left and right
            // inputs' field lists, so the join fields print by name: keys 0 and 2 over [id, name]
            // and [a, b, ref] give "id == ref".
            final AbstractFederateJoin rel = (AbstractFederateJoin) taskNode.getRel();
            final String leftJoinField = rel.getLeftNode().getRowType().getFieldNames().get(condition.getLeftKeys());
            final String rightJoinField = rel.getRightNode().getRowType().getFieldNames().get(condition.getRightKeys());
            label = String.format("<<font point-size=\"10\">%s</font>>",
                    htmlTable("",
                            wrapColor(bold(labelText), "blue"),
                            "relation ID", relId,
                            "left", joinRequest.getLeft().getIdentifier(),
                            "right", joinRequest.getRight().getIdentifier(),
                            "out", joinRequest.getOutput().getIdentifier(),
                            "condition", escape(String.format("%s == %s", leftJoinField, rightJoinField)),
                            "projection", escape(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
                            "data_output_count", safeGet(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getOutputCount())),
                            "data_input_count", safeGet(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getInputCount()))
                    ));
            shape = "plaintext";
        } else if (request instanceof SearchTaskRequest) {
            final SearchTaskRequest searchRequest = (SearchTaskRequest) request;
            label = String.format("<<font point-size=\"10\">%s</font>>",
                    htmlTable("",
                            wrapColor(bold(labelText), "red"),
                            "relation ID", relId,
                            "out", searchRequest.getOutput().getIdentifier(),
                            "indices", escape(shardIds(searchRequest.getLocks().getShardKeys())),
                            "projection", escape(StringUtils.join(taskNode.getRel().getRowType().getFieldNames(), ", ")),
                            "request", escape(Strings.toString(searchRequest.getSearchSource(), true, true)).replace("\n", "<br/>"),
                            "data_output_count", safeGet(() -> Long.toString(((SearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
                    ));
            shape = "plaintext";
        } else if (request instanceof ConnectorSearchTaskRequest) {
            final ConnectorSearchTaskRequest connectorRequest = (ConnectorSearchTaskRequest) request;
            label = String.format("<<font point-size=\"10\">%s</font>>",
                    htmlTable("",
                            wrapColor(bold(labelText), "green"),
                            "relation ID", relId,
                            "out", connectorRequest.getTaskClass().getName(),
                            "indices", escape(Arrays.toString(connectorRequest.getIndices())),
                            "projection", escape(StringUtils.join(taskNode.getRel().getRowType().getFieldNames(), ", ")),
                            "data_output_count", safeGet(() -> Long.toString(((ConnectorSearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
                    ));
            shape = "plaintext";
        }
        // One DOT statement of the form "hash [shape=...,label=...];"; statements are concatenated
        // with no newline between them.
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
        writer.append(sb.toString());
    }

    private void writeStageToStageEdge(final StringWriter writer,
                                       final StageNode parent, final StageNode child) {
        // Edges run from child to parent, so arrows in the rendered graph point toward the root
        // stage.
        writer.append(String.format(" %s -> %s;", child.hashCode(), parent.hashCode()));
    }

    private void writeStageToTaskEdge(final StringWriter writer,
                                      final StageNode parent, final TaskNode child) {
        writer.append(String.format(" %s -> %s;", child.hashCode(), parent.hashCode()));
    }

    private void writeTaskToTaskEdge(final StringWriter writer,
                                     final TaskNode parent, final TaskNode child) {
        writer.append(String.format(" %s -> %s;", child.hashCode(), parent.hashCode()));
    }

    /**
     * Each call uses a fresh hash set and writer, so the builder keeps no state between graphs and
     * one instance can render several.
     */
    public String toDot(final StageNode stageNode) {
        final Set<Integer> hashes = new HashSet<>();
        final StringWriter writer = new StringWriter();
        writer.append("digraph {");
        writeStage(stageNode, hashes, writer);
        writer.append("}");
        return writer.toString();
    }

    private void writeStage(final StageNode stageNode,
                            final Set<Integer> hashes,
                            final StringWriter writer) {
        // A stage already drawn is skipped along with its subtree, but the caller still appends
        // its edge, so a stage reached from two parents is drawn once with two incoming edges.
        if (hashes.contains(stageNode.hashCode()))
            return;
        writeStageNode(writer, stageNode, hashes);
        final TaskNode taskNode = stageNode.getTaskNodeWrapper().getTaskNode();
        writeTask(taskNode, hashes, writer);
        // This edge is written even when writeTask skipped an already drawn task, so a task shared
        // by several stages gets an edge from each of them.
        writeStageToTaskEdge(writer, stageNode, taskNode);
        for (StageNode child : stageNode.getChildren()) {
            writeStage(child, hashes, writer);
            // The edge follows the child's whole subtree, so in the output text a child's node
            // statements come before the edge that links it.
            writeStageToStageEdge(writer, stageNode, child);
        }
    }

    private void writeTask(final TaskNode parentNode,
                           final Set<Integer> hashes,
                           final StringWriter writer) {
        // Same rule as for stages: a task already drawn is not rewritten and its children are not
        // walked again.
        if (hashes.contains(parentNode.hashCode()))
            return;

        writeTaskNode(writer, parentNode, hashes);
        for (final TaskNode child : parentNode.getChildren()) {
            writeTask(child, hashes, writer);
            writeTaskToTaskEdge(writer, parentNode, child);
        }
    }

}
