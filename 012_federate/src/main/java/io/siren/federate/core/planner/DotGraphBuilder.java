package io.siren.federate.core.planner;

import io.siren.federate.connector.action.external.ExternalRequest;
import io.siren.federate.core.action.context.search.SearchContextIds;
import io.siren.federate.core.action.join.request.JoinCondition;
import io.siren.federate.core.action.join.request.JoinRequest;
import io.siren.federate.core.action.join.projection.ProjectedRequest;
import io.siren.federate.core.planner.dispatch.TaskNode;
import io.siren.federate.core.planner.elasticsearch.JoinRel;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.search.k;

/**
 * Renders a tree of task nodes as a Graphviz dot graph.
 */
public class DotGraphBuilder {

  private String colorFont(Object o, String color) {
    return String.format("<font color=\"%s\">%s</font>", color, o);
  }

  // Index and field names may hold "&", which the HTML-like label takes as markup.
  private String escape(Object o) {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private String bold(Object o) {
    return String.format("<b>%s</b>", o);
  }

  private String htmlTable(Object... pairs) {
    final StringBuilder sb = new StringBuilder();
    // Arguments come as key, value pairs; an odd count would read past the array on the last row.
    assert pairs.length % 2 == 0;

    sb.append("<table>");
    for (int i = 0; i < pairs.length; i+=2) {
      sb.append("<tr><td>").append(pairs[i]).append("</td><td>").append(pairs[i+1]).append("</td></tr>");
    }
    sb.append("</table>");

    return sb.toString();
  }

  /**
   * Collapses the shards to their set of node ids, so a node holding several shards shows once;
   * the set's order is not fixed.
   */
  private String distinctNodes(List<SearchContextIds.Shard> shards) {
    final Set<String> set = new HashSet<>();
    for (SearchContextIds.Shard shard : shards) {
      set.add(shard.getNodeId());
    }
    return set.toString();
  }

  private void writeNode(StringWriter writer, TaskNode taskNode, Set<Integer> hashes) {
    int hash = taskNode.hashCode();
    // Set.add returns false for a hash already seen, so a node is written only on its first call.
    if (!hashes.add(hash)) {
      return;
    }
    final StringBuilder sb = new StringBuilder();
    final ActionRequest request = taskNode.getRequest().request();
    String shape = "box";
    // Fallback for requests that match no branch below: the quoted plan class name inside a box.
    String label = String.format("\"%s\"", ((Object) taskNode.getPlanRel()).getClass().getSimpleName());
    if (request instanceof k) {
      k req = (k) request;
      label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable("", bold(((Object) taskNode.getPlanRel()).getClass().getSimpleName()),
              "indices", distinctNodes(req.a_3().getShards()),
              "projection", escape(taskNode.getPlanRel().getRowType().getFieldNames())));
      shape = "plaintext";
    } else if (request instanceof JoinRequest) {
      JoinRequest joinRequest = (JoinRequest) request;
      JoinRel rel = (JoinRel) taskNode.getPlanRel();
      JoinCondition condition = joinRequest.getCondition();
      // Join columns are positions in each side's field list; a left column of 2 picks the third
      // left field name.
      String leftJoinField = rel.getLeft().getRowType().getFieldNames().get(condition.getLeftColumn());
      String rightJoinField = rel.getRight().getRowType().getFieldNames().get(condition.getRightColumn());
      label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable("", colorFont(bold(((Object) taskNode.getPlanRel()).getClass().getSimpleName()), "blue"),
              "left", joinRequest.getLeft(),
              "right", joinRequest.getRight(),
              "out", joinRequest.getOutput(),
              "condition", escape(leftJoinField + " == " + rightJoinField),
              "projection", escape(rel.getRowType().getFieldNames())));
      shape = "plaintext";
    } else if ((Object) request instanceof ProjectedRequest) {
      ProjectedRequest req = (ProjectedRequest) (Object) request;
      label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable("", colorFont(bold(((Object) taskNode.getPlanRel()).getClass().getSimpleName()), "red"),
              "out", req.getOutput(),
              "indices", distinctNodes(req.getContextIds().getShards()),
              "projection", escape(taskNode.getPlanRel().getRowType().getFieldNames())));
      shape = "plaintext";
    } else if (request instanceof ExternalRequest) {
      ExternalRequest req = (ExternalRequest) request;
      label = String.format("<<font point-size=\"10\">%s</font>>", htmlTable("", colorFont(bold(((Object) taskNode.getPlanRel()).getClass().getSimpleName()), "green"),
          "out", req.getOutput(),
          "indices", escape(Arrays.toString(req.getIndices())),
          "projection", escape(taskNode.getPlanRel().getRowType().getFieldNames())));
      shape = "plaintext";
    }
    // Plaintext drops the box outline, so the HTML table draws the node itself.
    sb.append(String.format("%s [shape=%s,label=%s];\n", hash, shape, label));
    writer.append(sb.toString());
  }

  private void writeEdge(StringWriter writer, TaskNode target, TaskNode source) {
    // The argument order is reversed here: the edge runs from source (the child) to target (the
    // parent).
    writer.append(String.format(" %s -> %s;\n", source.hashCode(), target.hashCode()));
  }

  public String toDot(TaskNode taskNode) {
    final Set<Integer> hashes = new HashSet<>();
    StringWriter writer = new StringWriter();

    writer.append("digraph {\n");
    visit(taskNode, hashes, writer);
    writer.append("}\n");
    return writer.toString();
  }

  private void visit(TaskNode parentNode, Set<Integer> hashes, StringWriter writer) {
    // A node reached again through another parent is not revisited, but each parent's loop still
    // writes its own edge to it.
    if (hashes.contains(parentNode.hashCode())) {
      return;
    }
    writeNode(writer, parentNode, hashes);

    for (TaskNode child : parentNode.getChildren()) {
      visit(child, hashes, writer);
      // visit has already added the child's hash, so this call writes nothing.
      writeNode(writer, child, hashes);
      writeEdge(writer, parentNode, child);
    }

  }
}
