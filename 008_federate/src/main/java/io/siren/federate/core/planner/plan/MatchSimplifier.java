/*
 * Simplifies a bool node whose clauses all share one operator kind. In a conjunction a plain
 * match_none decides the result, so only match_none clauses are kept; among SHOULD or OPTIONAL
 * clauses a plain match_all decides it, so only match_all clauses are kept. Nodes with one child,
 * or with mixed kinds, come back unchanged.
 */
package io.siren.federate.core.planner.plan;

import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;

public class MatchSimplifier implements TreeVisitor {

	@Override
	public AbstractQuery visitNode(AbstractQuery treeNode)  {
		if (treeNode.getChildren().size() > 1) {
			// MUST and FILTER are counted under their operator group's name, so a mix of the two
			// shares one key when their groups match, while SHOULD and OPTIONAL each count under
			// their own name; for example, SHOULD a with MUST b gives two keys.
			Map<String, Long> typeCounts = treeNode
					.getChildren()
					.stream()
					.map(clause -> ((BoolClause)clause).getOccur())
					.collect(Collectors.groupingBy(
							operator -> {
								return switch (operator) {
									case MUST, FILTER -> operator.getOperatorGroup().name();
									case SHOULD, OPTIONAL -> operator.name();
								};
							}, Collectors.counting()));
			boolean allSameType = typeCounts.size() == 1;
			if (allSameType) {
				return switch (typeCounts.keySet().iterator().next()) {
					case "CONJUNCTION" -> removeMatchNoneClauses(treeNode); 
					case "SHOULD", "OPTIONAL" -> removeMatchAllClauses(treeNode); 
					// Reached only if a group name other than CONJUNCTION occurs.
					default -> throw new IllegalStateException("Unexpected value: " + typeCounts.keySet().stream().iterator().next());
				};
			}
		}
		return treeNode;
	}

	/**
	 * Keeps only the match_none clauses, since one makes the conjunction match nothing. Example:
	 * MUST a, FILTER match_none becomes FILTER match_none. A negated match_none matches every
	 * document and does not count as one.
	 */
	private AbstractQuery removeMatchNoneClauses(AbstractQuery treeNode) {
		long countMatchNone = treeNode
		.getChildren()
		.stream()
		.filter(clause -> {
			TreeNode query =  ((BoolClause)clause).getQuery();
			if (query instanceof QueryOperandNode<?> operandNode && !((BoolClause) clause).isNegated()) {
				return (operandNode.getOperand() instanceof MatchNoneQueryBuilder);
			}
			return false;
		})
		.count();
		// Nothing changes when no clause is a plain match_none or when every clause already is
		// one. For MUST a with MUST match_none the count is 1 of 2, so the copy drops MUST a.
		if (countMatchNone > 0 && countMatchNone != treeNode.getChildren().size()) {
			AbstractQuery copy = treeNode.withChildren(treeNode.getChildren());
			// Negated clauses and clauses whose query is not an operand node are removed as well.
			copy.getChildren().removeIf(clause -> {
				TreeNode query =  ((BoolClause)clause).getQuery();
				if (query instanceof QueryOperandNode<?> operandNode && !((BoolClause) clause).isNegated()) {
					return !(operandNode.getOperand() instanceof MatchNoneQueryBuilder);
				}
				return true;
			});
			return copy;
		}
		return treeNode;
	}
	
	/**
	 * Keeps only the match_all clauses of a SHOULD or OPTIONAL node. Example: SHOULD a, SHOULD
	 * match_all becomes SHOULD match_all. A negated match_all matches no document and does not
	 * count as one.
	 */
	private AbstractQuery removeMatchAllClauses(AbstractQuery treeNode) {
		long countMatchAll = 
				treeNode
						.getChildren()
						.stream()
						.filter(clause -> {
							TreeNode query = ((BoolClause) clause).getQuery();
							if (query instanceof QueryOperandNode<?> operandNode && !((BoolClause) clause).isNegated()) {
								return (operandNode.getOperand() instanceof MatchAllQueryBuilder);
							}
							return false;
						})
						.count();
		// The same rule applies as for match_none: SHOULD a, SHOULD b and SHOULD match_all give a
		// count of 1 of 3, so two clauses are dropped.
		if (countMatchAll > 0 && countMatchAll != treeNode.getChildren().size()) {
			AbstractQuery copy = treeNode.withChildren(treeNode.getChildren());
			copy.getChildren().removeIf(clause -> {
				TreeNode query = ((BoolClause) clause).getQuery();
				if (query instanceof QueryOperandNode<?> operandNode && !((BoolClause) clause).isNegated()) {
					return !(operandNode.getOperand() instanceof MatchAllQueryBuilder);
				}
				return true;
			});
			return copy;
		}
		return treeNode;
	}
}
