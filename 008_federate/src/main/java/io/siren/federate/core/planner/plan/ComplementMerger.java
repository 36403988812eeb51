/*
 * Rewrites a bool node whose clauses include the same query both negated and not negated under
 * compatible operators. MUST and FILTER are grouped together as a conjunction, while SHOULD and
 * OPTIONAL are each grouped on their own. A conjunction group that holds a query and its negation
 * becomes one MUST match_none clause, and a SHOULD or OPTIONAL group becomes one match_all clause
 * of that operator.
 */
package io.siren.federate.core.planner.plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class ComplementMerger implements TreeVisitor {


	@Override
	public AbstractQuery rewriteNode(AbstractQuery treeNode)  {
		if (treeNode.getChildren().size() > 1) {
			// Keyed first by the clause's query and then by operator group for conjunctions or by
			// the occur itself otherwise; the new children follow the maps' iteration order.
			Map<TreeNode, Map<Object, List<BoolClause>>> map = new HashMap<>();

			for (var node : treeNode.getChildren()) {
				BoolClause clause = (BoolClause) node;
				map
					.computeIfAbsent(clause.getQuery(), child -> new HashMap<>())
					.computeIfAbsent(clause.getOccur().getOperatorGroup() == BoolClause.Occur.OperatorGroup.CONJUNCTION ? clause.getOccur().getOperatorGroup() : clause.getOccur(),
							operator -> new ArrayList<>())
					.add(clause);
			}
			
			boolean hasNewChildren = false;
			List<TreeNode> newChildren = new ArrayList<>();
			
			for (var opMap : map.values()) {
				for (var entry : opMap.entrySet()) {
					// For example, MUST a with negated FILTER a becomes MUST match_none, and
					// SHOULD a with negated SHOULD a becomes SHOULD match_all.
					if (entry.getValue().stream().anyMatch(clause -> clause.isNegated()) && entry.getValue().stream().anyMatch(clause -> !clause.isNegated())) {
						BoolClause newChild;
						if (entry.getKey() == BoolClause.Occur.OperatorGroup.CONJUNCTION) {
							newChild = new BoolClause(BoolClause.Occur.MUST, false);
							newChild.setQuery(new QueryOperandNode<>(new MatchNoneQueryBuilder()));
						} else if (entry.getKey() == BoolClause.Occur.SHOULD) {
							newChild = new BoolClause(BoolClause.Occur.SHOULD, false);
							newChild.setQuery(new QueryOperandNode<>(new MatchAllQueryBuilder()));		
						} else {
							newChild = new BoolClause(BoolClause.Occur.OPTIONAL, false);
							newChild.setQuery(new QueryOperandNode<>(new MatchAllQueryBuilder()));						
						}
						newChildren.add(newChild);
						hasNewChildren = true;
					} else {
						newChildren.addAll(entry.getValue());
					}
				}
			}
			return hasNewChildren ? treeNode.withChildren(newChildren) : treeNode;
		}
		return treeNode;
	}
	
	
	
}
