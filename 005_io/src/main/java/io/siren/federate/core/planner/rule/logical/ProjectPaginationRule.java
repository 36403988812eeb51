/*
 * Validation rule matching a ZeroCostSingleRel whose input is a SearchScan that sits on a
 * FederatedProject over a PlainJoin. It never transforms the plan. When the scan's search request
 * has a point-in-time builder, planning fails with a PlannerException, and otherwise the match
 * passes silently.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.FederatedProject;
import io.siren.federate.core.planner.rel.PlainJoin;
import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Prohibits pagination with search request on top of a project
 */

public final class ProjectPaginationRule extends RelOptRule {

    public static final String PROJECT_PAGINATION_MESSAGE =
            "Unable to paginate a search with a project clause.";

    public static final ProjectPaginationRule INSTANCE =  new ProjectPaginationRule();


    private ProjectPaginationRule() {
        super(operand(ZeroCostSingleRel.class,
                unordered(operand(SearchScan.class,
                    operand(FederatedProject.class,
                        operand(PlainJoin.class, any())))
                )
            ),
              ProjectPaginationRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // Index 1 is the SearchScan, the operand right after the ZeroCostSingleRel in the matched
        // tree.
        SearchScan origScan = call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();

        // A non-null point-in-time builder is what marks the request as paginated here.
        if (searchRequest.pointInTimeBuilder() != null) {
            throw new PlannerException(PROJECT_PAGINATION_MESSAGE);
        }
    }
}
