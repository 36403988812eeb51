/*
 * Renders a stage tree and the task trees under it as a Graphviz DOT digraph for plan
 * explanations. buildDot walks the stages depth first: for each stage it writes the stage node,
 * then its task tree, then the edge linking them, then it recurses into child stages. Every node
 * is named by its hashCode, and one set of seen hashes, shared across the walk, makes a shared
 * subtree appear once while each parent still gets its edge. Edge endpoints are written child
 * first, so arrows point from child to parent.
 */
package io.siren.federate.core.planner.aqp.report;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResult;
import io.siren.federate.core.action.task.search.SearchResult;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.client.action.EsRequest;
import io.siren.federate.core.planner.aqp.fields.AbstractFederateJoin;
import io.siren.federate.core.planner.aqp.response.TaskNode;
import io.siren.federate.core.planner.aqp.stage.StageNode;
import io.siren.federate.core.planner.rel.EmptyRelNode;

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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;

public class DotGraphWriter {

    private String formatFont(Object o, String c) {
        return String.format("<font color=\"%s\">%s</font>", c, o);
    }

    private String formatBold(Object o) {
        return String.format("<b>%s</b>", o);
    }

    /**
     * Takes alternating labels and values. The first pair is a header row with borderless cells;
     * later rows get a right border on the label and left-aligned value lines. For example ("",
     * "X", "state", "v") gives two rows: an empty cell beside X, then state beside v.
     */
    private String buildHtmlTable(String... keyPairs) {
        // With an odd count the last pair would read past the array; the assert checks this only
        // when assertions are enabled.
        assert (keyPairs.length % 2 == 0);
        final var sb = new StringBuilder();
        final Map<String, String> headerAttributes = Collections.singletonMap("border", "0");
        final Map<String, String> labelCellAttributes = Collections.singletonMap("sides", "R");
        final var valueCellAttributes = new HashMap<String, String>();
        valueCellAttributes.put("border", "0");
        valueCellAttributes.put("balign", "left");

        final Function<Map<String, String>, String> stringifyAttributes = attributes -> attributes.entrySet()
                .stream()
                .map(entry -> String.format("%s=\"%s\"", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(" "));

        sb.append("<table>");
        for (int i = 0; i < keyPairs.length; i += 2) {
            sb
                    .append(String.format("<tr><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes)))
                    .append(keyPairs[i])
                    .append(String.format("</td><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes)))
                    .append(keyPairs[i + 1])
                    .append("</td></tr>");
        }

        return sb.append("</table>").toString();
    }

    /**
     * Duplicate shard IDs collapse in the set, and the result is the set's string form, such as
     * [a, b], in no fixed order.
     */
    private String joinShardIds(List<SearchLock.LockedShard> shards) {
        final var set = new HashSet<String>();
        for (SearchLock.LockedShard shard : shards) {
            set.add(shard.getShardId());
        }
        return set.toString();
    }

    /**
     * Catches any Throwable, including a failed cast of the response, so one unreadable statistic
     * shows as N/A and the rest of the graph is still built.
     */
    private String safeGet(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            return "N/A";
        }
    }

    private void appendStageNode(StringWriter writer, StageNode stageNode, Set<Integer> hashes) {
        final int hash = stageNode.hashCode();
        // add returns false for a hash already drawn, so a node reached twice is declared once.
        if (!hashes.add(hash)) {
            return;
        }
        final var sb = new StringBuilder();
        // The label shows the relation's class name, its ID and the stage state, so the stage must
        // hold a relation.
        final String labelText = stageNode.getRelation().get().getClass().getSimpleName();
        final String relId = Integer.toString(stageNode.getRelation().get().getId());
        final String shape = "plaintext";
        final String label = String.format(
                "<<font point-size=\"10\">%s</font>>",
                buildHtmlTable(
                        "", formatFont(formatBold(labelText), "darkgreen"),
                        "relation ID", relId,
                        "state", stageNode.getState().name()
                )
        );
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
        writer.append(sb.toString());
    }

    private void appendTaskNode(StringWriter writer, TaskNode taskNode, Set<Integer> hashes) {
        final int hash = taskNode.hashCode();
        if (!hashes.add(hash)) {
            return;
        }
        final var sb = new StringBuilder();
        final ActionRequest request = taskNode.getRequest().request();
        final String labelText = taskNode.getRelation().getClass().getSimpleName();
        final String relId = Integer.toString(taskNode.getRelation().getId());
        String shape = "box";
        // Default for request types not matched below: a plain box with a quoted "Name (id)"
        // label.
        String label = String.format("\"%s (%s)\"", labelText, relId);
        if (request instanceof EsRequest req) {
                label = String.format(
                        "<<font point-size=\"10\">%s</font>>",
                        buildHtmlTable(
                                "", formatBold(labelText),
                                "relation ID", relId,
                                "indices", StringEscapeUtils.escapeHtml(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                                "projection", (taskNode.getRelation() instanceof EmptyRelNode)
                                        ? ""
                                        : StringEscapeUtils.escapeHtml(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                                "total hits", safeGet(() -> Long.toString(((SearchResponse) taskNode.getResponse().get()).getHits().getTotalHits().value))
                        )
                );
                shape = "plaintext";
        } else if (request instanceof JoinRequest joinRequest) {
            final JoinCondition condition = joinRequest.getCondition();
            final var rel = (AbstractFederateJoin) taskNode.getRelation();
            // The condition holds field positions, so names are looked up in each side's row type;
            // positions 0 and 2 print as the left side's first name == the right side's third
            // name.
            final String leftJoinField = rel.getLeftNode().getRowType().getFieldNames().get(condition.getLeftIndex());
            final String rightJoinField = rel.getRightNode().getRowType().getFieldNames().get(condition.getRightIndex());

            label = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildHtmlTable(
                            "", formatFont(formatBold(labelText), "blue"),
                            "relation ID", relId,
                            "left", joinRequest.getLeft().describe(),
                            "right", joinRequest.getRight().describe(),
                            "out", joinRequest.getOutput().describe(),
                            "condition", StringEscapeUtils.escapeHtml(String.format("%s == %s", leftJoinField, rightJoinField)),
                            "projection", StringEscapeUtils.escapeHtml(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
                            "data_output_count", safeGet(() -> Long.toString(((JoinResult)taskNode.getResponse().get()).getOutputCount())),
                            "data_input_count", safeGet(() -> Long.toString(((JoinResult)taskNode.getResponse().get()).getInputCount()))
                    )
            );
            shape = "plaintext";
        } else if (request instanceof SearchTaskRequest searchRequest) {
            label = String.format(
                    "<<font point-size=\"10\">%s</font>>",
                    buildHtmlTable(
                            "", formatFont(formatBold(labelText), "red"),
                            "relation ID", relId,
                            "out", searchRequest.getOutput().describe(),
                            "indices", StringEscapeUtils.escapeHtml(joinShardIds(searchRequest.getLock().getShards())),
                            "projection", StringEscapeUtils.escapeHtml(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                            "request", StringEscapeUtils.escapeHtml(Strings.toString(searchRequest.getRequest(), true, true)).replace("\n", "<br/>"),
                            "data_output_count", safeGet(() -> Long.toString(((SearchResult)taskNode.getResponse().get()).getOutputCount()))
                    )
            );
            shape = "plaintext";
        }
        // One Graphviz statement per node, named by its hash, such as 123 [shape=box,label="Join
        // (4)"];.
        sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
        writer.append(sb.toString());
    }

    /**
     * Arguments are written reversed, target then source, so the arrow runs from child to parent;
     * the two edge writers below do the same.
     */
    private void appendStageEdge(StringWriter writer, StageNode source, StageNode target) {
        writer.append(String.format(
                " %s -> %s;",
                target.hashCode(),
                source.hashCode()
        ));
    }
    private void appendStageTaskEdge(StringWriter writer, StageNode source, TaskNode target) {
        writer.append(String.format(
                " %s -> %s;",
                target.hashCode(),
                source.hashCode()
        ));

    }
    private void appendTaskEdge(StringWriter writer, TaskNode source, TaskNode target) {
        writer.append(String.format(
                " %s -> %s;",
                target.hashCode(),
                source.hashCode()
        ));
    }

    public String buildDot(StageNode stageNode) {
        final var hashes = new HashSet<Integer>();
        final var writer = new StringWriter();
        // The set and writer are created per call, so each graph is built on its own and the
        // writer keeps no state between calls.
        writer.append("digraph {");
        appendStageTree(stageNode, hashes, writer);
        writer.append("}");
        return writer.toString();
    }

    private void appendStageTree(StageNode stageNode, Set<Integer> hashes, StringWriter writer) {
        // A stage already drawn is skipped together with its whole subtree, which also ends the
        // recursion when the same node is reached again.
        if (hashes.contains(stageNode.hashCode())) {
            return;
        }
        appendStageNode(writer, stageNode, hashes);
        // Each stage must hold a task; its task tree is drawn before the edge that links it to the
        // stage.
        final TaskNode taskNode = stageNode.getTaskHolder().get();
        appendTaskTree(taskNode, hashes, writer);
        appendStageTaskEdge(writer, stageNode, taskNode);

        for (StageNode children : stageNode.getChildren()) {
            appendStageTree(children, hashes, writer);
            // The edge is written even when the child was already drawn, so a child shared by two
            // parents gets one node and two edges.
            appendStageEdge(writer, stageNode, children);
        }
    }

    private void appendTaskTree(TaskNode parentNode, Set<Integer> hashes, StringWriter writer) {
        if (hashes.contains(parentNode.hashCode())) {
            return;
        }
        appendTaskNode(writer, parentNode, hashes);

        for (TaskNode children : parentNode.getChildren()) {
            appendTaskTree(children, hashes, writer);
            // As with stages, a shared child task is declared once but linked from each parent.
            appendTaskEdge(writer, parentNode, children);
        }
    }

}
