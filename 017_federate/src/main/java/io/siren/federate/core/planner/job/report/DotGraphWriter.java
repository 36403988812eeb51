package io.siren.federate.core.planner.job.report;

import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResponse;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.action.task.search.SearchTaskResponse;
import io.siren.federate.core.elasticsearch.request.ElasticsearchRequest;
import io.siren.federate.core.planner.execution.EsSearchRel;
import io.siren.federate.core.planner.job.task.TaskNode;
import io.siren.federate.core.planner.job.rel.FederateJoinBase;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.connector.action.task.ConnectorSearchTaskRequest;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;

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

import static java.lang.String.format;

/**
 * Generate DOT
 * chart for an execution tree of StageNode
 * Useful for easily visualising the query plan
 */
public class DotGraphWriter {

  /** Helper to generate HTML in the label of dot graph */
  private String colorize(Object o, String color) {
    // The value's string form is inserted without escaping; for example, colorize("x", "red")
    // gives <font color="red">x</font>.
    return String.format("<font color=\"%s\">%s</font>", color, o);
  }

  // Index and field names may hold "&", which the HTML-like label takes as markup.
  private String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  /** Helper to generate HTML in the label of dot graph */
  private String bold(Object o) { return String.format("<b>%s</b>", o); }

  /** Generate a two column HTML table in dot syntax for the given label-value pairs */
  private String table(String... pairs) {
    // Arguments alternate label, value, label, value. For example, table("", "X", "state", "DONE")
    // yields two rows, the first being the title row.
    assert (pairs.length % 2 == 0); // There must be an even number of args
    StringBuilder sb = new StringBuilder();

    // Only the first row (i == 0) uses headerAttributes for both cells, so the title row has no
    // borders. Every later row gives its label cell a right border and its value cell no border
    // with left alignment.
    final var headerAttributes = Collections.singletonMap("border", "0");
    final var labelCellAttributes = Collections.singletonMap("sides", "R"); // Label cells have right border
    final var valueCellAttributes = new HashMap<String, String>();
    valueCellAttributes.put("border", "0");
    valueCellAttributes.put("balign", "left"); // All values left aligned

    // Turns an attribute map into space-separated key="value" text, for example border="0". The
    // order for valueCellAttributes follows HashMap iteration.
    Function<Map<String, String>, String> stringifyAttributes = map ->
            map.entrySet().stream().map(entry -> {
              return format("%s=\"%s\"", entry.getKey(), entry.getValue());
            }).collect(Collectors.joining(" "));
    sb.append("<table>");
    // Steps two arguments at a time, so six arguments give rows for i = 0, 2 and 4.
    for (int i = 0; i < pairs.length; i+=2) {
      sb
              .append(format("<tr><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes)))
              .append(pairs[i])
              .append(format("</td><td %s>", stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes)))
              .append(pairs[i+1])
              .append("</td></tr>");
    }
    sb.append("</table>");
    return sb.toString();
  }

  /**
   * Gathers shard ids into a set so that each id appears once however many targets share it. The
   * printed order follows HashSet iteration, for example [s1, s0].
   */
  private String shardSetString(List<SearchContextIds.ShardTarget> shards) {
    Set<String> set = new HashSet<>();
    for (SearchContextIds.ShardTarget shard : shards) {
      set.add(shard.getShardId());
    }
    return set.toString();
  }

  /** Returns the supplied value, or "N/A" if it cannot be computed */
  private String safeGet(Supplier<String> supplier) {
    // Catches any Throwable from the supplier, including a ClassCastException from the response
    // casts in writeTaskNode. One count that cannot be read becomes "N/A" instead of aborting the
    // whole graph.
    try {
      return supplier.get();
    } catch (Throwable t) {
      return "N/A";
    }
  }

  /** Generate dot format for a stage node */
  private void writeStageNode(StringWriter writer, StageNode stageNode, Set<Integer> hashes) {
    // The hashCode is both the DOT node id and the marker of nodes already written. add returns
    // false for a hash already present, so that node is not written again.
    int hash = stageNode.hashCode();
    if (!hashes.add(hash)) {
      return;
    }
    StringBuilder sb = new StringBuilder();

    // Builds a 10-point table label from the stage relation's simple class name (bold, dark
    // green), its relation id and the stage state name.
    String labelText = stageNode.getRelHolder().get().getClass().getSimpleName();
    String relId = Integer.toString(stageNode.getRelHolder().get().getId());
    String shape = "plaintext";
    String label = format("<<font point-size=\"10\">%s</font>>", table(
            "", colorize(bold(labelText), "darkgreen"),
            "relation ID", relId,
            "state", stageNode.getState().name())
    );

    // Produces a statement such as 123 [shape=plaintext,label=<...>]. The doubled angle brackets
    // make Graphviz parse the label as HTML-like, and the plaintext shape leaves the table as the
    // visible box.
    sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
    writer.append(sb.toString());

  }

  /** Generate dot format for a task node */
  private void writeTaskNode(StringWriter writer, TaskNode taskNode, Set<Integer> hashes) {
    // Uses the same duplicate check as writeStageNode, against the same shared set.
    int hash = taskNode.hashCode();
    if (!hashes.add(hash)) {
      return;
    }
    StringBuilder sb = new StringBuilder();

    ActionRequest request = taskNode.getRequest().request();
    String labelText = taskNode.getRelation().getClass().getSimpleName();
    String relId = Integer.toString(taskNode.getRelation().getId());
    String shape = "box";
    // This is the fallback for request types not matched below: a quoted plain label such as
    // "SomeRel (3)" drawn as a box.
    String label = format("\"%s (%s)\"", labelText, relId);

    if (request instanceof ElasticsearchRequest) {
      ElasticsearchRequest req = (ElasticsearchRequest) request;
      label = format(
              "<<font point-size=\"10\">%s</font>>",
              table(
                      "", bold(labelText),
                      "relation ID", relId,
                      "indices", escape(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
                      "projection", taskNode.getRelation() instanceof EsSearchRel ? "" : escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                      "total hits", safeGet(() -> Long.toString(((SearchResponse) taskNode.getResponse().getValue()).getHits().getTotalHits().value)))
      );
      shape = "plaintext";
    } else if (request instanceof JoinRequest) {
      JoinRequest joinRequest = (JoinRequest) request;
      JoinCondition condition = joinRequest.getCondition();
      // Join tasks require the relation to be a FederateJoinBase. The condition's left and right
      // indices pick field names from each input's row type; for example, left index 1 over fields
      // [id, name] gives "name".
      FederateJoinBase rel = (FederateJoinBase) taskNode.getRelation();
      String leftJoinField = rel.getLeft().getRowType().getFieldNames().get(condition.getLeftIndex());
      String rightJoinField = rel.getRight().getRowType().getFieldNames().get(condition.getRightIndex());
      label = format("<<font point-size=\"10\">%s</font>>",
              table(
                      "", colorize(bold(labelText), "blue"),
                      "relation ID", relId,
                      "left", joinRequest.getLeft().getName(),
                      "right", joinRequest.getRight().getName(),
                      "out", joinRequest.getOut().getName(),
                      "condition", escape(format("%s == %s", leftJoinField, rightJoinField)),
                      "projection", escape(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
                      "data_output_count", safeGet(() -> Long.toString(((JoinResponse)taskNode.getResponse().getValue()).getOutputCount())),
                      "data_input_count", safeGet(() -> Long.toString(((JoinResponse)taskNode.getResponse().getValue()).getInputCount())))
      );
      shape = "plaintext";
    } else if (request instanceof SearchTaskRequest) {
      SearchTaskRequest searchRequest = (SearchTaskRequest) request;
      // The indices cell shows the distinct shard ids of the search target. The request source is
      // pretty-printed JSON, and it is escaped before its newlines become <br/>, so the inserted
      // tags stay markup.
      label = format("<<font point-size=\"10\">%s</font>>",
              table(
                      "", colorize(bold(labelText), "red"),
                      "relation ID", relId,
                      "out", searchRequest.getOut().getName(),
                      "indices", escape(shardSetString(searchRequest.getTarget().getIndices())),
                      "projection", escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                      // HTML special characters and newlines need to be escaped
                      "request", escape(Strings.toString(searchRequest.getSource(), true, true))
                              .replace("\n", "<br/>"),
                      "data_output_count", safeGet(() -> Long.toString(((SearchTaskResponse)taskNode.getResponse().getValue()).getOutputCount())))
      );
      shape = "plaintext";
    } else if (request instanceof ConnectorSearchTaskRequest) {
      // Connector indices are printed with Arrays.toString, for example [a, b].
      ConnectorSearchTaskRequest searchRequest = (ConnectorSearchTaskRequest) request;
      label = format("<<font point-size=\"10\">%s</font>>",
              table(
                      "", colorize(bold(labelText), "green"),
                      "relation ID", relId,
                      "out", searchRequest.getOut().getName(),
                      "indices", escape(Arrays.toString(searchRequest.getIndices())),
                      "projection", escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
                      "data_output_count", safeGet(() -> Long.toString(((ConnectorSearchTaskResponse)taskNode.getResponse().getValue()).getOutputCount())))
      );
      shape = "plaintext";
    }

    // All branches reach this line, so each task that was not already written yields one node
    // statement.
    sb.append(format("%s [shape=%s,label=%s];", hash, shape, label));
    writer.append(sb.toString());
  }

  /** Generate dot format for edge between a stage child and parent */
  private void writeStageEdge(StringWriter writer, StageNode parent, StageNode child) {
    // The leading space separates statements inside the digraph body, and the edge runs from child
    // to parent.
    writer.append(format(" %s -> %s;", child.hashCode(), parent.hashCode()));
  }

  /** Generate dot format for edge between a stage and root task */
  private void writeStageTaskEdge(StringWriter writer, StageNode stage, TaskNode task) {
    // The stage's root task points to its stage.
    writer.append(format(" %s -> %s;", task.hashCode(), stage.hashCode()));
  }

  /** Generate dot format for edge between a task child and parent */
  private void writeTaskEdge(StringWriter writer, TaskNode parent, TaskNode child) {
    writer.append(format(" %s -> %s;", child.hashCode(), parent.hashCode()));
  }

  /** Generate dot format for an execution tree of StageNode */
  public String toDot(StageNode stageNode) {
    Set<Integer> hashes = new HashSet<>();
    StringWriter writer = new StringWriter();
    writer.append("digraph {");
    writeStage(stageNode, hashes, writer);
    writer.append("}");
    return writer.toString();
  }

  /** Child-after-parent traversal for stages */
  private void writeStage(StageNode stageNode, Set<Integer> hashes, StringWriter writer) {
    // The early return skips rewriting the node and descending again. The caller still writes its
    // edge, so a shared child gets one edge from each parent.
    if (hashes.contains(stageNode.hashCode())) {
      return;
    }
    // stage
    writeStageNode(writer, stageNode, hashes);

    // task
    TaskNode taskNode = stageNode.getTaskHolder().get();

    // The task tree is written before the edge that links it to this stage, and the child stages
    // come after both.
    writeTask(taskNode, hashes, writer);
    writeStageTaskEdge(writer, stageNode, taskNode);

    // child stages
    for (StageNode child : stageNode.getChildren()) {
      // Each child subtree is written before its edge to this stage.
      writeStage(child, hashes, writer);
      writeStageEdge(writer, stageNode, child);
    }
  }

  /** Child-after-parent traversal for tasks */
  private void writeTask(TaskNode parentNode, Set<Integer> hashes, StringWriter writer) {
    // A task already written is skipped together with its subtree.
    if (hashes.contains(parentNode.hashCode())) {
      return;
    }
    // parent
    writeTaskNode(writer, parentNode, hashes);

    // children
    for (TaskNode child : parentNode.getChildren()) {
      writeTask(child, hashes, writer);
      writeTaskEdge(writer, parentNode, child);
    }
  }

}
