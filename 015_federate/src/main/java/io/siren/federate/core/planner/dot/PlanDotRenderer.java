package io.siren.federate.core.planner.dot;

import io.siren.federate.connector.search3.ConnectorSearchRequest;
import io.siren.federate.connector.search3.ConnectorSearchResponse;
import io.siren.federate.core.action.context.lock.ContextIds;
import io.siren.federate.core.action.join.JoinCondition;
import io.siren.federate.core.action.join.JoinNodesRequest;
import io.siren.federate.core.action.join.JoinNodesResponse;
import io.siren.federate.core.action.search.SearchTaskRequest;
import io.siren.federate.core.action.search.SearchTaskResponse;
import io.siren.federate.core.planner.join.AbstractDistributedJoin;
import io.siren.federate.core.planner.pit.PitScanRel;
import io.siren.federate.core.planner.response.TaskNode;
import io.siren.federate.core.planner.stage.StageNode;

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

public class PlanDotRenderer {

  /**
   * Labels are Graphviz HTML-like labels, so color and bold are applied with font and b tags
   * rather than with DOT attributes.
   */
  private String wrapInColor(Object str, String color) {
    return String.format("<font color=\"%s\">%s</font>", color, str);
  }

  // Index and field names may hold "&", which the HTML-like label takes as markup.
  private String escape(String str) {
    return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private String wrapBold(Object str) {
    return String.format("<b>%s</b>", str);
  }

  /**
   * Builds a two-column table from alternating label and value strings. The first pair is a header
   * row whose two cells have no border. Later rows draw only a right border on the label cell and
   * left-align line breaks in the value cell. For example, htmlTable("", "X", "relation ID", "5")
   * gives a header row holding X and one row holding relation ID and 5. Attributes within a cell
   * follow map iteration order. With assertions off, an odd count fails on pairs[i + 1] with
   * ArrayIndexOutOfBoundsException.
   */
  private String htmlTable(String... pairs) {
    assert pairs.length % 2 == 0;
    StringBuilder sb = new StringBuilder();
    Map<String, String> headerAttributes = Collections.singletonMap("border", "0");
    Map<String, String> labelCellAttributes = Collections.singletonMap("sides", "R");
    Map<String, String> valueCellAttributes = new HashMap<>();
    valueCellAttributes.put("border", "0");
    valueCellAttributes.put("balign", "left");
    Function<Map<String, String>, String> stringifyAttributes = attributes -> attributes.entrySet().stream()
        .map(e -> String.format("%s=\"%s\"", e.getKey(), e.getValue()))
        .collect(Collectors.joining(" "));
    sb.append("<table>");
    for (int i = 0; i < pairs.length; i += 2) {
      sb.append(String.format(
          "<tr><td %s>",
          stringifyAttributes.apply(i == 0 ? headerAttributes : labelCellAttributes)
      ))
          .append(pairs[i])
          .append(String.format(
              "</td><td %s>",
              stringifyAttributes.apply(i == 0 ? headerAttributes : valueCellAttributes)
          ))
          .append(pairs[i + 1])
          .append("</td></tr>");
    }
    sb.append("</table>");
    return sb.toString();
  }

  /**
   * Reduces shard targets to their distinct index names, printed as a set such as [a, b] in
   * unspecified order. Several shards of one index collapse to one entry.
   */
  private String shardSet(List<ContextIds.SearchShardTarget2> contextTargets) {
    Set<String> set = new HashSet<>();
    for (ContextIds.SearchShardTarget2 target : contextTargets) {
      set.add(target.getIndex());
    }
    return set.toString();
  }

  /**
   * Catches any Throwable, including the ClassCastException or NullPointerException raised when a
   * task has no response yet or has one of another type. A missing count then shows as N/A instead
   * of aborting the whole graph.
   */
  private String safeSupply(Supplier<String> fun) {
    try {
      return fun.get();
    } catch (Throwable t) {
      return "N/A";
    }
  }

  /**
   * Writes a stage as a plaintext node whose HTML label shows the stage's relation class in dark
   * green, its relation ID and the stage state.
   */
  private void writeStageNode(StringWriter writer, StageNode stageNode, Set<Integer> alreadyWrittenIds) {
    // The hash code is both the DOT node name and the visited key, and edges refer to nodes by the
    // same value.
    int clock = stageNode.hashCode();
    // Set.add returns false for a repeat, so a stage seen before writes nothing.
    if (!alreadyWrittenIds.add(clock)) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    String labelText;
    String relId;
    String shape;
    String label;
    labelText = stageNode.getRelation().getNode().getClass().getSimpleName();
    relId = Integer.toString(stageNode.getRelation().getNode().getId());
    shape = "plaintext";
    label = String.format("<<font point-size=\"10\">%s</font>>",
        htmlTable(
            "",
            wrapInColor(wrapBold(labelText), "darkgreen"),
            "relation ID",
            relId,
            "state",
            stageNode.getState().name()
        ));

    // The label is wrapped in angle brackets rather than quotes, which makes Graphviz parse it as
    // HTML.
    sb.append(String.format("%s [shape=%s,label=%s];", clock, shape, label));
    writer.append(sb.toString());
  }

  /**
   * Writes one task node. If the request is of none of the types checked below, the node stays a
   * box with a quoted "Class (id)" label. Each type that is checked switches the node to plaintext
   * with a table label.
   */
  private void writeTaskNode(StringWriter writer, TaskNode node,
                             Set<Integer> alreadyWrittenIds) {
    int clock = node.hashCode();
    if (!alreadyWrittenIds.add(clock)) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    // Unwraps the node's request to the actual action request, whose runtime type chooses the
    // label below.
    ActionRequest request = node.getRequest().request();
    String labelText;
    String relId;
    String shape;
    String label;
    labelText = node.getRelation().getClass().getSimpleName();
    relId = Integer.toString(node.getRelation().getId());
    label = String.format("\"%s (%s)\"", labelText, relId);
    shape = "box";

    // For a request of type d, the table lists its indices, the projection and the total hits read
    // from the task's SearchResponse. A PitScanRel gets an empty projection cell.
    if (request instanceof d) {
      d req = (d) request;
      label = String.format(
          "<<font point-size=\"10\">%s</font>>",
          htmlTable(
              "",
              wrapBold(labelText),
              "relation ID",
              relId,
              "indices",
              escape(Arrays.stream(req.indices()).collect(Collectors.joining(", "))),
              "projection",
              node.getRelation() instanceof PitScanRel
                  ? ""
                  : escape(StringUtils.join(node.getRelation().getRowType().getFieldNames(), ", ")),
              "total hits",
              safeSupply(
                  () -> Long.toString(
                      ((SearchResponse)
                          node.getNodeResponse().getResult()).getHits().getTotalHits().value
                  )
              )
          )
      );
      shape = "plaintext";
    } else if (request instanceof JoinNodesRequest) {
      label = appendHtmlTableForJoinNodesRequest(
          relId,
          node,
          labelText,
          (JoinNodesRequest) request
      );
      shape = "plaintext";
    } else if (request instanceof SearchTaskRequest) {
      label = appendHtmlTableForSearchRequest(
          relId,
          node,
          labelText,
          (SearchTaskRequest) request
      );
      shape = "plaintext";
    } else if (request instanceof ConnectorSearchRequest) {
      label = appendHtmlTableForConnectorRequest(
          relId,
          node,
          labelText,
          (ConnectorSearchRequest) request
      );
      shape = "plaintext";
    }

    sb.append(String.format("%s [shape=%s,label=%s];", clock, shape, label));
    writer.append(sb.toString());
  }

  /**
   * Connector requests show in green with the output data ID, the indices as an array string, the
   * projection and the count from a ConnectorSearchResponse.
   */
  private String appendHtmlTableForConnectorRequest(String relId,
                                                    TaskNode node,
                                                    String labelText,
                                                    ConnectorSearchRequest request) {
    String label;
    label = String.format(
        "<<font point-size=\"10\">%s</font>>",
        htmlTable(
            "",
            wrapInColor(wrapBold(labelText), "green"),
            "relation ID",
            relId,
            "out",
            request.getOutputDataId().getValue(),
            "indices",
            escape(Arrays.toString(request.getIndices())),
            "projection",
            escape(StringUtils.join(node.getRelation().getRowType().getFieldNames(), ", ")),
            "data_output_count",
            safeSupply(
                () -> Long.toString(
                    ((ConnectorSearchResponse)
                        node.getNodeResponse().getResult()).getCount()
                )
            )
        )
    );
    return label;
  }

  /**
   * Search task requests show in red, and their indices come from the distinct indices of the
   * shard targets in the request's context IDs. The query is pretty-printed and escaped, and only
   * then are its newlines turned into br tags. Escaping first keeps those tags from becoming
   * &lt;br/&gt;.
   */
  private String appendHtmlTableForSearchRequest(String relId,
                                                 TaskNode node,
                                                 String labelText,
                                                 SearchTaskRequest request) {
    String label;
    label = String.format(
        "<<font point-size=\"10\">%s</font>>",
        htmlTable(
            "",
            wrapInColor(wrapBold(labelText), "red"),
            "relation ID",
            relId,
            "out",
            request.getOutputDataId().getValue(),
            "indices",
            escape(shardSet(request.getContextIds().getShardTargets())),
            "projection",
            escape(StringUtils.join(node.getRelation().getRowType().getFieldNames(), ", ")),
            "request",
            escape(Strings.toString(
                request.getQuery(),
                true,
                true
            )).replace(
                "\n",
                "<br/>"
            ),
            "data_output_count",
            safeSupply(
                () -> Long.toString(
                    ((SearchTaskResponse)
                        node.getNodeResponse().getResult()).getCount()
                )
            )
        )
    );
    return label;
  }

  /**
   * Join requests show in blue with the left, right and output data IDs, the join condition, the
   * projection, and both the input and output counts.
   */
  private String appendHtmlTableForJoinNodesRequest(String relId,
                                                    TaskNode node,
                                                    String labelText,
                                                    JoinNodesRequest request) {
    String label;
    JoinNodesRequest req = request;
    JoinCondition condition = req.getCondition();
    AbstractDistributedJoin rel = (AbstractDistributedJoin) node.getRelation();
    // Join keys are positions in each side's row type. A left key of 2 over fields [a, b, c] names
    // c, so the condition reads like "c == id".
    String leftJoinField = rel.getLeftScan().getRowType().getFieldNames().get(condition.getLeftKey());
    String rightJoinField = rel.getRightScan().getRowType().getFieldNames().get(condition.getRightKey());
    label = String.format(
        "<<font point-size=\"10\">%s</font>>",
        htmlTable(
            "",
            wrapInColor(wrapBold(labelText), "blue"),
            "relation ID",
            relId,
            "left",
            req.getLeftInput().getValue(),
            "right",
            req.getRightInput().getValue(),
            "out",
            req.getOutputDataId().getValue(),
            "condition",
            escape(String.format("%s == %s", leftJoinField, rightJoinField)),
            "projection",
            escape(StringUtils.join(rel.getRowType().getFieldNames(), ", ")),
            "data_output_count",
            safeSupply(
                () -> Long.toString(
                    ((JoinNodesResponse)
                        node.getNodeResponse().getResult())
                        .getDataOutputCount()
                )
            ),
            "data_input_count",
            safeSupply(
                () -> Long.toString(
                    ((JoinNodesResponse)
                        node.getNodeResponse().getResult())
                        .getDataInputCount()
                )
            )
        )
    );
    return label;
  }

  /**
   * Edges run from the child node to the parent: for a stage P with child C this writes "C -> P;".
   * The two methods below use the same direction.
   */
  private void writeStageEdge(StringWriter writer, StageNode from, StageNode to) {
    writer.append(String.format(" %s -> %s;", to.hashCode(), from.hashCode()));
  }

  private void writeStageTaskEdge(StringWriter writer, StageNode from, TaskNode to) {
    writer.append(String.format(" %s -> %s;", to.hashCode(), from.hashCode()));
  }

  private void writeTaskEdge(StringWriter writer, TaskNode from, TaskNode to) {
    writer.append(String.format(" %s -> %s;", to.hashCode(), from.hashCode()));
  }

  /**
   * Returns the whole graph on one line: "digraph {", then the node and edge statements each
   * ending in a semicolon, then "}". One visited set spans both stages and tasks.
   */
  public String toDot(StageNode stageTop) {
    Set<Integer> alreadyWrittenIds = new HashSet<>();
    StringWriter writer = new StringWriter();
    writer.append("digraph {");
    writeStageTree(stageTop, alreadyWrittenIds, writer);
    writer.append("}");
    return writer.toString();
  }

  /**
   * Checks the visited set before writeStageNode, so a shared child stage's subtree is walked only
   * once. The caller still writes its edge, so a stage under two parents gets two edges.
   */
  private void writeStageTree(StageNode stageNode, Set<Integer> alreadyWrittenIds, StringWriter writer) {
    int clock = stageNode.hashCode();
    if (alreadyWrittenIds.contains(clock)) {
      return;
    }
    writeStageNode(writer, stageNode, alreadyWrittenIds);
    // The stage's root task tree is written before the stage-to-task edge and before any child
    // stage.
    TaskNode taskTop = stageNode.getRootTask().getTask();
    writeTaskTree(taskTop, alreadyWrittenIds, writer);
    writeStageTaskEdge(writer, stageNode, taskTop);
    for (StageNode child : stageNode.getChildStages()) {
      writeStageTree(child, alreadyWrittenIds, writer);
      writeStageEdge(writer, stageNode, child);
    }
  }

  /**
   * Walks tasks the same way: the node first, then each child subtree followed by that child's
   * edge to this parent.
   */
  private void writeTaskTree(TaskNode parentNode, Set<Integer> alreadyWrittenIds, StringWriter writer) {
    int clock = parentNode.hashCode();
    if (alreadyWrittenIds.contains(clock)) {
      return;
    }
    writeTaskNode(writer, parentNode, alreadyWrittenIds);
    for (TaskNode taskNode : parentNode.getChildren()) {
      writeTaskTree(taskNode, alreadyWrittenIds, writer);
      writeTaskEdge(writer, parentNode, taskNode);
    }

  }

}
