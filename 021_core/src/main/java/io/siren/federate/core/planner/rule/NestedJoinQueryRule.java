/*
 * Walks the search request of each Elasticsearch scan and fails with UnsupportedOperationException
 * if a join query appears anywhere inside a has_parent or has_child query. A fresh checker visits
 * the request with SearchRequestVisitor and counts how deeply it is nested inside such queries. A
 * join found at depth zero is allowed, and its own contents are still walked.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.rewrite.SearchRequestVisitor;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;

public class NestedJoinQueryRule extends RelOptRule {

  public static final NestedJoinQueryRule INSTANCE = new NestedJoinQueryRule();

  private NestedJoinQueryRule() {
    super(operand(EsScan.class, RelOptRule.none()), NestedJoinQueryRule.class.getSimpleName());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    EsScan rel = call.rel(0);
    SearchRequest searchRequest = rel.getRequest();
    // A new checker for each match keeps the depth counter from leaking between requests.
    NestedJoinChecker checkJoinQuery = new NestedJoinChecker();
    checkJoinQuery.visit(searchRequest);
  }

  private class NestedJoinChecker implements SearchRequestVisitor {

    /**
     * Number of enclosing has_parent or has_child queries during the walk. Each such visit
     * increments it before descending and decrements it afterwards, so it is back to zero once a
     * subtree is done. Example: has_child inside has_parent gives depth 2 for everything below it.
     */
    private int nestingDepth = 0;

    @Override
    public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
      if (nestingDepth > 0) {
        throw new UnsupportedOperationException(
            "A join query in a has_parent or has_child query is currently not supported"
        );
      }
      // A top-level join still has its inner queries visited, so a join inside a has_child within
      // that join is caught.
      SearchRequestVisitor.super.visitJoinQuery(joinQueryBuilder);
    }

    @Override
    public void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
        nestingDepth++;
        SearchRequestVisitor.super.visitHasParentQuery(hasParentQueryBuilder);
        nestingDepth--;
    }

    @Override
    public void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
        nestingDepth++;
        SearchRequestVisitor.super.visitHasChildQuery(hasChildQueryBuilder);
        nestingDepth--;
    }
  }
}
