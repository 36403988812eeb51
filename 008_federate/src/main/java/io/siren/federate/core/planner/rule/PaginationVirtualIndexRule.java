/*
 * Rejects a search that has a project clause when a singleton exchange sits directly over a scan
 * of a virtual index with at least one ELASTIC datasource type. matches does the structural and
 * datasource checks; apply looks only at the project clause and throws a PlannerException with
 * VIRTUAL_PAGINATION_ERROR.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.Set;

/**
 * This rule blocks the usage of pagination on a query with a project clause
 * on a virtual index.
 */
public final class PaginationVirtualIndexRule implements PlanRule {

    public static final String VIRTUAL_PAGINATION_ERROR = "Unable to paginate a join on a virtual index";

    @Override
    public boolean matches(PlanNode node) {
        if (isSingleton(node)) {
            var scan = (LogicalTableFunctionScan) node.getInput(0);
            if (scan.getIndexTable() instanceof ElasticsearchVirtualIndexTable) {
                ElasticsearchVirtualIndexTable table = (ElasticsearchVirtualIndexTable) scan.getIndexTable();
                Set<ConfigurationType> types = table.getDatasourceTypes();
                // Returns true on the first ELASTIC type; a table whose types are all other kinds,
                // or whose set is empty, does not match.
                for (var type : types) {
                    if (type == ConfigurationType.ELASTIC) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var scan = (LogicalTableFunctionScan) node.getInput(0);
        // A null project clause means none was given, and the node passes unchanged.
        if (scan.getRexSearchRequest().getProjectClause() != null) {
            throw new PlannerException(VIRTUAL_PAGINATION_ERROR);
        }

        return node;
    }
}
