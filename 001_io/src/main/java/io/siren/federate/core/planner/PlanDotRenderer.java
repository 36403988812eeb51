package io.siren.federate.core.planner;

import io.siren.federate.connector.action.task.ConnectorSearchTaskRequest;
import io.siren.federate.connector.action.task.ConnectorSearchTaskResponse;
import io.siren.federate.core.action.planner.MultiPlannerResponse;
import io.siren.federate.core.action.planner.PlannerResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequest;
import io.siren.federate.core.action.task.join.JoinResponse;
import io.siren.federate.core.action.task.search.SearchTaskRequest;
import io.siren.federate.core.action.task.search.SearchTaskResponse;
import io.siren.federate.core.planner.pit.PitRel;
import io.siren.federate.core.planner.execution.task.PrunedTaskNode;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.physical.DistributedJoin;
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

public class PlanDotRenderer {
	/**
	 * Nests an HTML-like font tag, so wrapFontColor(wrapBold("X"), "red") gives <font
	 * color="red"><b>X</b></font>.
	 */
	private String wrapFontColor(Object obj, String fontColor) {
		return String.format("<font color=\"%s\">%s</font>", fontColor, obj);
	}

	private String wrapBold(Object obj) {
		return String.format("<b>%s</b>", obj);
	}

	/**
	 * Takes alternating key and value cells, so htmlTable("", "<b>X</b>", "relation ID", "7")
	 * yields a borderless header row followed by one key/value row. With an odd count the assert
	 * fails only when assertions are enabled; otherwise keyVals[i + 1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String htmlTable(String... keyVals) {
		assert keyVals.length % 2 == 0;
		StringBuilder sb = new StringBuilder();
		
		Map<String, String> headerAttrs = Collections.singletonMap("border", "0");
		Map<String, String> keyAttrs = Collections.singletonMap("sides", "R");
		// balign="left" left-aligns the lines split by <br/>, such as the multi-line request JSON
		// of search tasks.
		Map<String, String> valAttrs = new HashMap<>();
		valAttrs.put("border", "0");
		valAttrs.put("balign", "left");
		
        // Turns an attribute map into a space-separated list, for example {sides=R} becomes
        // sides="R".
        Function<Map<String, String>, String> stringifyAttrs = attrs ->
    		attrs.entrySet().stream()
    			.map(e -> String.format("%s=\"%s\"", e.getKey(), e.getValue()))
    			.collect(Collectors.joining(" "));
        
        sb.append("<table>");
        for (int i = 0; i < keyVals.length; i += 2) {
        	sb
        		.append(String.format("<tr><td %s>", stringifyAttrs.apply(i == 0 ? headerAttrs : keyAttrs)))
        		.append(keyVals[i])
        		.append(String.format("</td><td %s>", stringifyAttrs.apply(i == 0 ? headerAttrs : valAttrs)))
        		.append(keyVals[i + 1])
        		.append("</td></tr>");
        }
        sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Collapses shards to distinct index names, so three shards of one index print once. The
	 * HashSet gives no fixed order, for example [a, b].
	 */
	private String formatShardIds(List<SearchLocks.SearchLockShard> shards) {
		Set<String> indices = new HashSet<>();

		for (SearchLocks.SearchLockShard shard : shards) {
			indices.add(shard.getIndexName());
		}

		return indices.toString();
	}
	
	// Index and field names may hold "&", which the HTML-like label takes as markup.
	private String escape(String text) {
		// "&" must be replaced first; done later, it would turn the "&lt;" and "&gt;" just
		// produced into "&amp;lt;" and "&amp;gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Any Throwable yields "N/A", such as a null response or a response of another type failing
	 * its cast, so one missing count does not abort the whole render.
	 */
	private String valueOrNotAvailable(Supplier<String> getValue) {
		try {
			return getValue.get();
		} catch (Throwable t) {
			return "N/A";
		}
	}

	/**
	 * Emits one DOT node statement keyed by the node's hash. Request types not matched below keep
	 * a plain box with a quoted "Name (id)" label. The matched types switch to shape plaintext,
	 * because their table already draws its own frame.
	 */
	private void writeNode(StringWriter w, TaskNode taskNode, Set<Integer> processedNodes) {
		int hash = taskNode.hashCode();

		// Set.add returns false for a hash already seen, so a node shared by several parents is
		// written only once.
		if (!processedNodes.add(hash)) {
			// already visited
			return;
		}

		StringBuilder sb = new StringBuilder();
		ActionRequest req = taskNode.getRequest().request();
		String relName = taskNode.getRelation().getClass().getSimpleName();
		String relId = Integer.toString(taskNode.getRelation().getId());

		String shape = "box";
		// The quotes are needed because the DOT id contains spaces and parentheses.
		String label = String.format("\"%s (%s)\"", relName, relId);

		if (req instanceof EsSearchRequest) {
			EsSearchRequest req2 =
				(EsSearchRequest) req;

			// The outer <...> pair marks a DOT HTML-like label; the inner pair belongs to the font
			// tag.
			label = String.format(
				"<<font point-size=\"10\">%s</font>>",
				htmlTable(
					"",
					wrapBold(relName),
					"relation ID",
					relId,
					"indices",
					escape(Arrays.stream(req2.indices()).collect(Collectors.joining(", "))),
					"projection",
					taskNode.getRelation() instanceof PitRel ? "" : escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
					"total hits",
					valueOrNotAvailable(() -> Long.toString( ((SearchResponse) taskNode.getResponse().getActionResponse()).getHits().getTotalHits().value))
				)
			);

			shape = "plaintext";
		} else if (req instanceof JoinRequest) {
			JoinRequest req2 = (JoinRequest) req;
			
			// A JoinRequest node's relation must be a DistributedJoin; this cast sits outside
			// valueOrNotAvailable, so a mismatch throws.
			DistributedJoin dataIdReader = (DistributedJoin) taskNode.getRelation();
			JoinCondition joinCondition = req2.getCondition();
			// The join keys serve as positions into each input's field list; left position 0 over
			// [id, name] and right position 1 over [x, user_id] give "id == user_id".
			String leftField = dataIdReader.getLeftInput().getRowType().getFieldNames().get(joinCondition.getLeftKeys());
			String rightField = dataIdReader.getRightInput().getRowType().getFieldNames().get(joinCondition.getRightKeys());
			
			label = String.format(
				"<<font point-size=\"10\">%s</font>>",
				htmlTable(
					"",
					wrapFontColor(wrapBold(relName), "blue"),
					"relation ID",
					relId,
					"left",
					req2.getLeft().getIdentifier(),
					"right",
					req2.getRight().getIdentifier(),
					"out",
					req2.getOutput().getIdentifier(),
					"condition",
					escape(String.format("%s == %s", leftField, rightField)),
					"projection",
					escape(StringUtils.join(dataIdReader.getRowType().getFieldNames(), ", ")),
					"data_output_count",
					valueOrNotAvailable(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getOutputCount())),
					"data_input_count",
					valueOrNotAvailable(() -> Long.toString(((JoinResponse) taskNode.getResponse().getActionResponse()).getInputCount()))
				)
			);
			
			shape = "plaintext";
		} else if (req instanceof SearchTaskRequest) {
			SearchTaskRequest req2 = (SearchTaskRequest) req;
			
			label = String.format(
				"<<font point-size=\"10\">%s</font>>",
				htmlTable(
					"",
					wrapFontColor(wrapBold(relName), "red"),
					"relation ID",
					relId,
					"out",
					req2.getOutput().getIdentifier(),
					"indices",
					escape(formatShardIds(req2.getLocks().getShardKeys())),
					"projection",
					escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
					"request",
					escape(Strings.toString(req2.getSource(), true, true)).replace("\n", "<br/>"),
					"data_output_count",
					valueOrNotAvailable(() -> Long.toString(((SearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
				)
			);
			
			shape = "plaintext";
		} else if (req instanceof ConnectorSearchTaskRequest) {
			ConnectorSearchTaskRequest req2 = (ConnectorSearchTaskRequest) req;
			
			label = String.format(
				"<<font point-size=\"10\">%s</font>>",
				htmlTable(
					"",
					wrapFontColor(wrapBold(relName), "green"),
					"relation ID",
					relId,
					"out",
					req2.getDataOutput().getIdentifier(),
					"indices",
					escape(Arrays.toString(req2.getIndices())),
					"projection",
					escape(StringUtils.join(taskNode.getRelation().getRowType().getFieldNames(), ", ")),
					"data_output_count",
					valueOrNotAvailable(() -> Long.toString(((ConnectorSearchTaskResponse) taskNode.getResponse().getActionResponse()).getOutputCount()))
				)
			);
			
			shape = "plaintext";
		}

		// Gives, for example, 12345 [shape=plaintext,label=<<font ...>...</font>>];
		sb.append(String.format("%s [shape=%s,label=%s];", hash, shape, label));
		
		w.append(sb.toString());
	}

	private void writeEdge(StringWriter w, TaskNode parent, TaskNode child) {
		// Arrows point from child to parent, the reverse of the tree's descent.
		w.append(String.format(" %s -> %s;", child.hashCode(), parent.hashCode()));
	}

	/**
	 * The visited set lives for one call only, so separate renders never share state.
	 */
	public String toDot(TaskNode taskNode) {
		Set<Integer> processedNodes = new HashSet<>();
		StringWriter w = new StringWriter();
		
		w.append("digraph {");
		writeSubtree(taskNode, processedNodes, w);
		w.append("}");

		return w.toString();
	}

	/**
	 * Writes the node before its children, and returns at once for an already-visited node, so a
	 * shared subtree is walked only once. Edges are still drawn from every parent.
	 */
	private void writeSubtree(TaskNode rootNode, Set<Integer> processedNodes, StringWriter w) {
		int hash = rootNode.hashCode();

		if (processedNodes.contains(hash)) {
			return;
		}

		writeNode(w, rootNode, processedNodes);
		
		for (TaskNode child : rootNode.getChildren()) {
			// A pruned child becomes a dashed red cluster named after the wrapper's hash. The
			// wrapped node and its whole subtree are written inside it.
			if (child instanceof PrunedTaskNode) {
				w.append(String.format("subgraph cluster%s {", child.hashCode()))
					.append("graph[shape=box,style=dashed,color=red];");
				TaskNode node = ((PrunedTaskNode) child).getPrunedNode();
				writeSubtree(node, processedNodes, w);
				writeNode(w, node, processedNodes);
				w.append("}");
				// The edge is written after the cluster's closing brace and targets the wrapped
				// node, linking the parent outside the cluster to the node inside.
				writeEdge(w, rootNode, node);
			} else {
				writeSubtree(child, processedNodes, w);
				writeNode(w, child, processedNodes);
				writeEdge(w, rootNode, child);
			}
		}
	}

	/**
	 * Each successful item with "dot" metadata becomes a cluster labelled by its 1-based position.
	 * Failed or graphless items still use up a number, so graphs at positions 0 and 2 appear as
	 * "Search 1" and "Search 3".
	 */
	public String renderSearchClusters(MultiPlannerResponse.Item[] items) {
		StringWriter w = new StringWriter();

		for (int i = 0; i < items.length; i++) {
			if (!items[i].isFailure()) {
				PlannerResponse plannerRes = items[i].getResponse().get();

				if (plannerRes.getMetadata() != null && plannerRes.getMetadata().get("dot") != null) {
					// An empty buffer means no graph has been added yet, so the outer digraph is
					// opened only once, on the first graph.
					if (w.getBuffer().length() == 0) {
						w.append("digraph {");
					}
					
					String dotStr = plannerRes.getMetadata().get("dot").toString();
					
					// Only the first "digraph {" is replaced, with the brace escaped for the
					// regex; the inner graph's own closing brace now closes the cluster.
					w.append(
						dotStr.replaceFirst(
							"digraph \\{",
							String.format("subgraph cluster%s { label=\"Search %s\";", i + 1, i + 1)
						)
					);
				}
			}
		}

		if (w.getBuffer().length() == 0) {
			// no planner response contained a dot graph
			return "";
		}

		// Closes the outer digraph opened at the first appended graph.
		w.append("}");
		return w.toString();
	}
}
