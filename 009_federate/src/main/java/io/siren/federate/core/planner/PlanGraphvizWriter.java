package io.siren.federate.core.planner;

import io.siren.federate.core.action.internal.join.JoinCondition;
import io.siren.federate.core.action.internal.join.JoinRequest;
import io.siren.federate.core.planner.execution.ActionNode;
import io.siren.federate.core.planner.rel.AbstractEquiJoin;
import io.siren.federate.core.search.SearchJoinRequest;
import io.siren.federate.core.search.broadcast.IndexedSearchRequest;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.search.SearchShardTarget;

public class PlanGraphvizWriter {

	private String wrapWithColor(Object o, String color) {
		return String.format("<font color=\"%s\">%s</font>", color, o);
	}
	
	// Index and field names may hold "&", which the HTML-like label takes as markup.
	private String escape(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private String bold(Object o) {
		return String.format("<b>%s</b>", o);
	}
	
	/**
	 * Takes alternating label and value arguments, one table row per pair, so htmlTable("a", "b")
	 * gives <table><tr><td>a</td><td>b</td></tr></table>. Callers pass an empty first label so
	 * that the first row carries the bold class name as a header.
	 */
	private String htmlTable(Object ... pairs) {
		StringBuilder sb = new StringBuilder();
		assert pairs.length % 2 == 0;
		sb.append("<table>");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append("<tr><td>")
			  .append(pairs[i])
			  .append("</td><td>")
			  .append(pairs[i + 1])
			  .append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	
	private String indexNames(Collection<SearchShardTarget> shards) {
		// The set keeps each index once even when several shards belong to it, and its toString
		// gives a bracketed list in no fixed order.
		Set<String> set = new HashSet<>();
		for (SearchShardTarget shard :shards) {
			set.add(shard.getIndex());
		}
		return set.toString();
	}
	
	private void writeNode(StringWriter writer, ActionNode
			actionNode, Set<Integer> hashes) {
		int hash = actionNode.hashCode();
		// Set.add returns false for a hash already present, which is what stops writeTree's second
		// writeNode call on a child from writing it again.
		if (!hashes.add(hash))
			return;
		
		StringBuilder sb = new StringBuilder();
		ActionRequest request = actionNode.getRequestBuilder().request();
		String shape = "box";
		String label = String.format("\"%s\"", actionNode.getRelNode().getClass().getSimpleName());
		
		if (request instanceof SearchJoinRequest) {
			SearchJoinRequest req = (SearchJoinRequest) request;
			// Graphviz reads a label wrapped in << and >> as HTML-like markup, and the plaintext
			// shape drops the outer box so only the table shows.
			label = String.format("<<font point-size=\"10\">%s</font>>",
					htmlTable("",
							  bold(actionNode.getRelNode().getClass().getSimpleName()),
							  "indices", escape(indexNames(req.getContextIds().keySet())),
							  "projection", escape(actionNode.getRelNode().getRowType().getFieldNames())));
			shape = "plaintext";
		}
		else if (request instanceof JoinRequest) {
			JoinRequest joinRequest = (JoinRequest) request;
			// A JoinRequest node's rel must be an AbstractEquiJoin. The condition's indices pick
			// field names from each input's row type, so left fields [id, name] with left index 0
			// give id.
			AbstractEquiJoin rel = (AbstractEquiJoin) actionNode.getRelNode();
			JoinCondition condition = joinRequest.getCondition();
			String leftJoinField = rel.getLeft().getRowType().getFieldNames().get(condition.getLeftIndex());
			String rightJoinField = rel.getRight().getRowType().getFieldNames().get(condition.getRightIndex());
			label = String.format("<<font point-size=\"10\">%s</font>>",
					htmlTable("",
							  wrapWithColor(bold(actionNode.getRelNode().getClass().getSimpleName()), "blue"),
							  "left", joinRequest.getLeft(),
							  "right", joinRequest.getRight(),
							  "out", joinRequest.getOut(),
							  "condition", escape(leftJoinField + " == " + rightJoinField),
							  "projection", escape(rel.getRowType().getFieldNames())));
			shape = "plaintext";
		}
		else if ((Object) request instanceof IndexedSearchRequest) {
			IndexedSearchRequest searchRequest = (IndexedSearchRequest) (Object) request;
			label = String.format("<<font point-size=\"10\">%s</font>>",
					htmlTable("",
							  wrapWithColor(bold(actionNode.getRelNode().getClass().getSimpleName()), "red"),
							  "out", searchRequest.getOut(),
							  "indices", escape(indexNames(searchRequest.getIndexMap().keySet())),
							  "projection", escape(actionNode.getRelNode().getRowType().getFieldNames())));
			shape = "plaintext";
		}
		sb.append(String.format("%s [shape=%s,label=%s];\n", hash, shape, label));
		writer.append(sb.toString());
	}
	
	private void writeEdge(StringWriter writer, ActionNode target, ActionNode source) {
		writer.append(String.format(" %s -> %s;\n", source.hashCode(), target.hashCode()));
	}
	
	/**
	 * Returns a dot graph description representing this ActionNode tree
	 */
	public String toDot(ActionNode actionNode) {
		Set<Integer> hashes = new HashSet<>();
		StringWriter writer = new StringWriter();
		writer.append("digraph {\n");
		writeTree(actionNode, hashes, writer);
		writer.append("}\n");
		return writer.toString();
	}
	
	private void writeTree(ActionNode parentNode, Set<Integer> hashes, StringWriter writer) {
		if (hashes.contains(parentNode.hashCode()))
			return;
		writeNode(writer, parentNode, hashes);
		for (ActionNode child : parentNode.getChildren()) {
			writeTree(child, hashes, writer);
			writeNode(writer, child, hashes);
			// Edges run from child to parent because the child is passed as the source. A child
			// seen again under another parent still gets its edge, since only writeTree and
			// writeNode skip repeats.
			writeEdge(writer, parentNode, child);
		}
	}
}
