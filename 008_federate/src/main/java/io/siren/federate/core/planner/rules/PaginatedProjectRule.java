/*
 * Rejects paginated searches whose plan projects a join. The operand matches a PlanRoot that has,
 * among any of its inputs, a scan whose input is a NamedProject over a SimpleJoin. onMatch then
 * reads that scan's search request and throws if a point in time is set on it.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.PlanRoot;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.SimpleJoin;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Paginated search with projection is not supported.
 *
 *  PlanRoot
 *      SirenTableFunctionScan  - checked for a pointInTimeBuilder
 *          NamedProject
 *              SimpleJoin
 *
 */
public final class PaginatedProjectRule extends RelOptRule {

    public static final String PAGINATE_PROJECT_MESSAGE = "Unable to paginate a search with a project clause.";

    public static final PaginatedProjectRule INSTANCE = new PaginatedProjectRule();

    private PaginatedProjectRule() {
        // unordered lets the scan be any input of the PlanRoot, not only the first.
        super(
                operand(
                        PlanRoot.class,
                        unordered(
                                operand(SirenTableFunctionScan.class,
                                        operand(NamedProject.class,
                                                operand(SimpleJoin.class,
                                                        any())
                                                        ))
                        )), PaginatedProjectRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // rel(0) is the PlanRoot, so rel(1) is the matched scan; the project and join below it are
        // not inspected further.
        SirenTableFunctionScan origScan = (SirenTableFunctionScan) call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();
        if (searchRequest.pointInTimeBuilder() != null) {
            throw new PlannerException(PAGINATE_PROJECT_MESSAGE);
        }
    }
}
