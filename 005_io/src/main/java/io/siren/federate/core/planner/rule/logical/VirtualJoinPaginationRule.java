/*
 * Validation rule matching a ZeroCostSingleRel over a SearchScan that reads an ELASTIC-configured
 * source table and sits on a FederatedProject over any BaseJoin. When that scan's request has a
 * point-in-time builder, planning stops with a PlannerException. Otherwise the rule does nothing.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rel.BaseJoin;
import io.siren.federate.core.planner.rel.FederatedProject;
import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.schema.SourceTable;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Prohibits pagination with search request on top of a virtual index join
 */

public final class VirtualJoinPaginationRule extends RelOptRule {

    /**
     * Holds only when the scan's table metadata is a SourceTable whose configuration types include
     * ELASTIC; any other metadata kind fails the predicate.
     */
    public static final Predicate<SearchScan> ELASTIC_SCAN_PREDICATE =
        scan -> {
            if (scan.getTableMetadata() instanceof SourceTable) {
                SourceTable table = (SourceTable)(scan.getTableMetadata());
                Set<ConfigurationType> types = table.getConfigurationTypes();
                for (ConfigurationType type : types) {
                    // Returns on the first ELASTIC entry, and an empty set of types falls through
                    // to false.
                    if (type == ConfigurationType.ELASTIC) {
                        return true;
                    }
                }
            }
            return false;
        };

    public static final String VIRTUAL_JOIN_PAGINATION_MESSAGE =
            "Unable to paginate a join on a virtual index";

    public static final VirtualJoinPaginationRule INSTANCE =  new VirtualJoinPaginationRule();

    private VirtualJoinPaginationRule() {
        // Unlike the project pagination rule, the join under the project may be any BaseJoin, and
        // the scan must pass the ELASTIC predicate before onMatch runs.
        super(
            operand(ZeroCostSingleRel.class,
                unordered(
                    operandJ(SearchScan.class, null, ELASTIC_SCAN_PREDICATE,
                        operand(FederatedProject.class,
                          operand(BaseJoin.class, any())))
                )
            ),
            VirtualJoinPaginationRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // Index 1 is the SearchScan operand, which has already passed the predicate.
        SearchScan origScan = call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();

        if (searchRequest.pointInTimeBuilder() != null) {
            throw new PlannerException(VIRTUAL_JOIN_PAGINATION_MESSAGE);
        }
    }
}
