/*
 * Rejects join queries placed inside has_parent or has_child queries. The rule fires on each
 * SirenTableFunctionScan that has no inputs, and a fresh visitor walks the scan's search request.
 * The has_parent and has_child hooks raise a depth counter around their default traversal, and the
 * join hook throws whenever that counter is above zero.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.rewrite.QueryTreeVisitor;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Throws an exception if a has_child or has_parent query contains a join query.
 *
 */
public class NestedJoinCheckRule extends RelOptRule {

    public static final NestedJoinCheckRule INSTANCE = new NestedJoinCheckRule();

    private NestedJoinCheckRule() {
        // none() limits the match to scans with no inputs.
        super(operand(SirenTableFunctionScan.class, none()), NestedJoinCheckRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        SirenTableFunctionScan rel = (SirenTableFunctionScan) call.rel(0);
        SearchRequest searchRequest = rel.getSearchRequest();
        // A new checker for each match starts the counter at zero; a checker left with a raised
        // counter after an exception is simply dropped.
        var checkJoinQuery = new NestedJoinChecker();
        checkJoinQuery.visitSearchRequest(searchRequest);
    }

    private class NestedJoinChecker implements QueryTreeVisitor {

        // a stack counter to keep track of nesting in a has_parent or has_child query
        private int nestingDepth = 0;

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {

            if (nestingDepth > 0) {
                throw new UnsupportedOperationException(
                        "A join query in a has_parent or has_child query is currently not supported");
            }
            // Outside any has_parent or has_child query the join is allowed, and the default visit
            // carries on the traversal.
            QueryTreeVisitor.super.visitJoinQuery(joinQueryBuilder);
        }

        @Override
        public void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
            nestingDepth++;
            QueryTreeVisitor.super.visitHasParentQuery(hasParentQueryBuilder);
            nestingDepth--;
        }

        @Override
        public void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
            nestingDepth++;
            QueryTreeVisitor.super.visitHasChildQuery(hasChildQueryBuilder);
            nestingDepth--;
        }
    }
}
