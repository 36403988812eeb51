/*
 * Renders a relational plan tree as text, one node per line in depth-first order, each child
 * indented four more spaces than its parent.
 */
package io.siren.federate.core.util;

import org.apache.calcite.rel.RelNode;

public class RelPlanPrinter {

  private static final int INDENT_SIZE = 4;

  public static String toPlanString(RelNode rel) {
    StringBuilder sb = new StringBuilder();
    appendPlan(rel, sb, 0);
    return sb.toString();
  }

  private static void appendPlan(RelNode rel, StringBuilder sb, int depth) {
    sb.append(" ".repeat(depth));
    sb.append(rel.getRelTypeName());
    // The row type is shown only when the node has fields, so a node with none prints just its
    // name and id.
    if (rel.getRowType().getFieldCount() != 0) {
      sb.append('(');
      sb.append(rel.getRowType());
      sb.append(')');
    }
    sb.append(", id = ");
    sb.append(rel.getId());
    sb.append('\n');
    for (RelNode input : rel.getInputs()) {
      appendPlan(input, sb, depth + INDENT_SIZE);
    }
  }

}
