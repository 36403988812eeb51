/*
 * Rejects a search that has a project clause when a singleton exchange sits directly over a table
 * function scan fed by inner joins. matches walks the scan's inputs, each taken as an exchange
 * wrapping a LogicalJoin, and records the scan in scansToCheck; apply then throws a
 * PlannerException if a recorded scan has a project clause.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule blocks the usage of pagination on a query with a project clause
 * if used against a join.
 */
public final class PaginationProjectRule implements PlanRule {

    public static final String PROJECT_PAGINATION_ERROR = "Unable to paginate a search with a project clause.";

    /**
     * Carries state from matches to apply, so apply must follow the matches call for the same
     * node; matches clears it first so scans from an earlier node never leak in.
     */
    private final List<LogicalTableFunctionScan> scansToCheck = new ArrayList<>();

    @Override
    public boolean matches(PlanNode node) {
        scansToCheck.clear();

        if (isSingleton(node)) {
            var scan = (LogicalTableFunctionScan) node.getInput(0);
            for (var input : scan.getInputs()) {
                var joinExchange = (LogicalExchange) input;
                var join = (LogicalJoin) joinExchange.getInput();
                // The scan is added once per inner-join input, e.g. two such inputs add it twice,
                // and apply checks the same request each time.
                if (join.isInnerJoin()) {
                    scansToCheck.add(scan);
                }
            }

            return !scansToCheck.isEmpty();
        }

        return false;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        for (var scan : scansToCheck) {
            if (scan.getRexSearchRequest().getProjectClause() != null) {
                throw new PlannerException(PROJECT_PAGINATION_ERROR);
            }
        }

        return node;
    }
}
