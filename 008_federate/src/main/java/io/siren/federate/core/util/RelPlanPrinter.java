/*
 * Renders a Calcite relational plan tree as text, one line per node giving its type name, its row
 * type when it has fields, and its id, with each child indented four spaces past its parent.
 */
package io.siren.federate.core.util;

import org.apache.calcite.rel.RelNode;

public class RelPlanPrinter {

  private static final int INDENT = 4;

  public static String explain(final RelNode rel) {
    final StringBuilder sb = new StringBuilder();
    appendPlan(rel, sb, 0);
    return sb.toString();
  }

  private static void appendPlan(final RelNode rel, final StringBuilder sb, final int depth) {
    sb.append(" ".repeat(depth));
    sb.append(rel.getRelTypeName());
    if (rel.getRowType().getFieldCount() != 0) {
      sb.append('(');
      sb.append(rel.getRowType());
      sb.append(')');
    }
    sb.append(", id = ");
    sb.append(rel.getId());
    sb.append('\n');
    for (final RelNode input : rel.getInputs()) {
      appendPlan(input, sb, depth + INDENT);
    }

  }

}
