package io.siren.federate.core.planner.plan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Plan node with one query/stage child plus named aggregation subtrees. A keyed filter entry is
 * stored under joinKey(name, key).
 */
public class AggregatedExpressionNode implements TreeNode {
	
	private TreeNode child;
	private Map<String, TreeNode> aggregations;
	
	public AggregatedExpressionNode(TreeNode expressionTreeNode) {
		this.child = expressionTreeNode;
		// Map.of() is immutable. It stays empty, so accept never needs to put into it.
		this.aggregations = Map.of();
	}
	
	/**
	 * The map is stored as given. accept may put into it when a visitor changes an aggregation
	 * subtree, so it must be mutable.
	 */
	public AggregatedExpressionNode(TreeNode expressionTreeNode, Map<String, TreeNode> aggregations) {
		this.child = expressionTreeNode;
		this.aggregations = aggregations;
	}
	
	/**
	 * Sets (replaces) all aggregations in the plan node
	 */
	public void setAggregations(Map<String, TreeNode> aggregations) {
		this.aggregations = aggregations; 
	}
	
	/**
	 * Retrieves a map of all aggregations of the plan node
	 */
	public Map<String, TreeNode> getAggregations() {
		return this.aggregations;
	}
	
	/**
	 * Checks if an aggregation is set with a given name
	 * @param aggregationName The name of the aggregation to check for
	 */
	public boolean hasAggregation(String aggregationName) {
		return this.aggregations.containsKey(aggregationName);
	}
	
	/**
	 * Retrieves an aggregation with a given name, or null if no aggregation with the given name exists
	 * @param aggregationName The name of the aggregation to retrieve
	 */
	public TreeNode getAggregation(String aggregationName) {
		return this.aggregations.get(aggregationName);
	}
	
	/**
	 * Joins the name of an aggregation with a key of that aggregations keyed filters
	 * to access a specific filter node when an aggregation is keyed.
	 * @param aggregationName The name of the aggregation
	 * @param keyedFilterKey The key of the filter to access
	 */
	public static String joinKey(String aggregationName, String keyedFilterKey) {
		// Example: joinKey("by_type", "a") gives "by_type.a". Names containing a dot can map to
		// the same key, e.g. ("a.b","c") and ("a","b.c").
		return keyJoiner.apply(aggregationName, keyedFilterKey);
	}
	
	/**
	 * Checks if an aggregation with the combined key of an aggregation name and one of it's sub-aggregation filter keys
	 * is present in the list of aggregations
	 * @param aggregationName The name of the aggregation to search for
	 * @param keyedFilterKey The key of the aggregation filter to search for
	 */
	public boolean hasKeyedAggregation(String aggregationName, String keyedFilterKey) {
		return this.aggregations.containsKey(keyJoiner.apply(aggregationName, keyedFilterKey));
	}
	
	/**
	 * Retrieves an aggregation for a keyed aggregation filter. The top-level aggregation has the name
	 * 'aggregationName' while the filter value for the key is 'keyedFilterKey'.
	 * @param aggregationName The name of the aggregation to retrieve
	 * @param keyedFilterKey The key of the aggregation filter to retrieve
	 */
	public TreeNode getKeyedAggregation(String aggregationName, String keyedFilterKey) {
		return this.aggregations.get(keyJoiner.apply(aggregationName, keyedFilterKey));
	}
	
	/**
	 * Sets the immediate query/stage child of the plan node
	 */
	public void setChild(TreeNode planNode) {
		this.child = planNode;
	}
	
	/**
	 * Retrieves the immediate query/stage child of the plan node
	 */
	public TreeNode getChild() {
		return child;
	}

	@Override
	public List<TreeNode> getChildren() {
		return Collections.singletonList(child);
	}

	/**
	 * Order: visitAggregation on this node, then each aggregation subtree, then the child, then
	 * leaveAggregation. A copy is made only when something changed.
	 */
	@Override
	public TreeNode accept(TreeVisitor visitor) {
		
		AggregatedExpressionNode newNode = visitor.visitAggregation(this);
		// Visit aggregation children
		for (String aggName: aggregations.keySet()) {
			TreeNode newChildNode = aggregations.get(aggName).accept(visitor);
			if (newChildNode != aggregations.get(aggName)) {
				// The first change on an unchanged node creates a copy. Later changes update that
				// copy.
				if (newNode == this) {
					newNode = newNode.copyWith(newNode.child, new LinkedHashMap<>(aggregations));
				}	
				newNode.aggregations.put(aggName, newChildNode);
			}
		}
		
		TreeNode newChildNode = newNode.child.accept(visitor);
		if (newChildNode != newNode.child) {
			// If the node is already a copy, the child is set in place. Otherwise a new copy is
			// made with the new child.
			if (newNode != this) {
				newNode.setChild(newChildNode);
			} else {
				newNode = newNode.copyWith(newChildNode, newNode.aggregations);
			}
		}
		return visitor.leaveAggregation(newNode);
	}
	
	public AggregatedExpressionNode copyWith(TreeNode child, Map<String, TreeNode> aggregations) {
		return new AggregatedExpressionNode(child, aggregations);
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof AggregatedExpressionNode other) &&
				(Objects.equals(child, other.child) && Objects.equals(aggregations, other.aggregations));
	}

	
	@Override
	public int hashCode() {
		return Objects.hash(this.getClass(), child, aggregations);
	}
	
	@Override
	public  String toString() {
		final StringBuilder builder = new StringBuilder();
		assert getChild() != null;
		// Format is "child:AGG:name:agg:name:agg", with names in the map's iteration order.
		builder.append(getChild().toString()).append(":AGG:");
		builder.append(aggregations.keySet()
				.stream()
				.map(name -> name + ":" + aggregations.get(name).toString())
				.collect(Collectors.joining(":")));
		return builder.toString();
	
	}
	
	private static BiFunction<String, String, String> keyJoiner = (filtersAggregationBuilderName, keyedFilterKey) -> {
		return String.format("%s.%s", filtersAggregationBuilderName, keyedFilterKey);
	};
	
}
