/*
 * Renders a Calcite RelNode tree as text, one line per node, through a depth-first recursion. Each
 * line holds the node's type name, its row type when that type has fields, and its id. Each input
 * is indented four spaces deeper than its parent.
 */
package io.siren.federate.core.support;

import org.apache.calcite.rel.RelNode;

/**
 * A RelNode printer that also shows the rel tree id
 */
public class RelNodePrinter {

    private static final int INDENT_SIZE = 4;

    public static String toDebugString(RelNode rel) {
        StringBuilder sb = new StringBuilder();
        appendTree(rel, sb, 0);
        return sb.toString();
    }

    private static void appendTree(RelNode rel, StringBuilder sb, int depth) {
        // Example: a root at depth 0 whose input is printed at depth 4 yields the root's line,
        // then the input's line prefixed by four spaces.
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
        for (RelNode input : rel.getInputs()) {
            appendTree(input, sb, depth + INDENT_SIZE);
        }
    }

}
