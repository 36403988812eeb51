/*
 * Rejects paginated searches over a join when the scan above that join reads a virtual index
 * backed by an Elasticsearch datasource. The operand pattern is the same as for the projected-join
 * check: a PlanRoot, then a scan, then a NamedProject, then a join. Here the scan must pass
 * elasticScanFilter and the join can be any BaseJoin. onMatch throws when the scan's search
 * request has a point in time.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.PlanRoot;
import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.action.search.SearchRequest;

/**
 * Paginated search with virtual index join is not supported.
 *
 *  PlanRoot
 *      SirenTableFunctionScan  - an Elasticsearch virtual index, checked for a pointInTimeBuilder
 *          NamedProject
 *              BaseJoin
 *
 */
public final class PaginatedVirtualJoinRule extends RelOptRule {

    /**
     * True only for virtual-index tables whose datasource type set contains ELASTIC, and it
     * returns at the first ELASTIC found. Other tables, virtual tables with an empty type set, and
     * sets holding only other types all give false.
     */
    public static final Predicate<SirenTableFunctionScan> elasticScanFilter = scan -> {
        if (scan.getTableDefinition() instanceof ElasticsearchVirtualIndexTable) {
            final var table = (ElasticsearchVirtualIndexTable) scan.getTableDefinition();
            final var types = table.getDatasourceTypeSet();
            for (final ConfigurationType type : types) {
                if (type == ConfigurationType.ELASTIC) {
                    return true;
                }
            }
        }
        return false;
    };
    public static final String PAGINATE_VIRTUAL_JOIN_MESSAGE = "Paginate a join on virtual indices is not supported";
    public static final PaginatedVirtualJoinRule INSTANCE = new PaginatedVirtualJoinRule();

    private PaginatedVirtualJoinRule() {
        super(
                operand(
                        PlanRoot.class,
                        unordered(
                                operandJ(
                                        SirenTableFunctionScan.class,
                                        null, elasticScanFilter,
                                        operand(NamedProject.class,
                                                operand(BaseJoin.class,
                                                        any())
                                                        ))
                        )), PaginatedVirtualJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // With the PlanRoot as rel(0), rel(1) is the scan that passed elasticScanFilter.
        SirenTableFunctionScan origScan = (SirenTableFunctionScan) call.rel(1);
        SearchRequest searchRequest = origScan.getSearchRequest();
        if (searchRequest.pointInTimeBuilder() != null) {
            throw new PlannerException(PAGINATE_VIRTUAL_JOIN_MESSAGE);
        }
    }
}
