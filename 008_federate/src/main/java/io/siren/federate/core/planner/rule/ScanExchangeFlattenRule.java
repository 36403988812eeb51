/*
 * Removes exchanges from the inputs of a virtual-index table-function scan when the join they wrap
 * can run against the datasource itself. Each input is expected to be an exchange over a join
 * whose two sides are exchanges over table-function scans. When both scans are virtual, name the
 * same datasources and are not both Elastic, the exchange is replaced by the right scan's own
 * inputs; otherwise it is kept. A new scan is built only if the resulting input list differs from
 * the original.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchVirtualIndexTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Join;

public final class ScanExchangeFlattenRule implements PlanRule {
    @Override
    public boolean matches(PlanNode rel) {
        // Non-virtual scans and scans without inputs are skipped, since there are no exchanges to
        // flatten.
        if (rel instanceof LogicalTableFunctionScan ltfs) {
            if (ltfs.getIndexTable() instanceof ElasticsearchVirtualIndexTable) {
                return !ltfs.getInputs().isEmpty();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public PlanNode apply(PlanNode rel) {
        LogicalTableFunctionScan scan = (LogicalTableFunctionScan) rel;
        // Sized for one entry per input, though a flattened input may contribute zero or several
        // entries.
        List<RelNode> newInputs = new ArrayList<>(scan.getInputs().size());
        //for each input
        for (RelNode input : scan.getInputs()) {
            // These casts are a precondition on the plan shape; any other shape raises
            // ClassCastException.
            Exchange exchange = (Exchange) input;
            Join join = (Join) exchange.getInput();
            LogicalTableFunctionScan leftScan = (LogicalTableFunctionScan) ((Exchange) join.getLeft()).getInput();
            LogicalTableFunctionScan rightScan = (LogicalTableFunctionScan) ((Exchange) join.getRight()).getInput();

            //we can only remove if both datasource sides are virtual
            if ((leftScan.getIndexTable() instanceof ElasticsearchVirtualIndexTable &&
                rightScan.getIndexTable() instanceof ElasticsearchVirtualIndexTable)) {

                ElasticsearchVirtualIndexTable leftDatasourceMetadata = (ElasticsearchVirtualIndexTable) leftScan.getIndexTable();
                Set<String> leftDatasourceIds = leftDatasourceMetadata.getDatasourceNames();
                ElasticsearchVirtualIndexTable rightDatasourceMetadata = (ElasticsearchVirtualIndexTable) rightScan.getIndexTable();
                Set<String> rightDatasourceIds = rightDatasourceMetadata.getDatasourceNames();
                Set<ConfigurationType> leftDatasourceType = leftDatasourceMetadata.getDatasourceTypes();
                Set<ConfigurationType> rightDatasourceType = rightDatasourceMetadata.getDatasourceTypes();
                // False unless both sides list ELASTIC. This is the same test under which
                // BroadcastJoinRule2 leaves a same-datasource join without an algorithm.
                boolean remoteDatasourceIsElastic = leftDatasourceType.contains(ConfigurationType.ELASTIC) &&
                    rightDatasourceType.contains(ConfigurationType.ELASTIC);

                if (leftDatasourceIds.equals(rightDatasourceIds) && !remoteDatasourceIsElastic) {
                    // if the datasource is the same and not Elastic, we can execute on the original scan
                    // so the right scan's inputs replace the exchange.
                    if (rightScan.getInputs().size() > 0) {
                        // A right scan with no inputs contributes nothing, so the exchange is
                        // dropped outright. If the right scan has inputs [a, b], the single
                        // exchange becomes those two entries.
                        newInputs.addAll(rightScan.getInputs());
                    }
                } else {
                    //otherwise we keep the original exchange
                    newInputs.add(input);
                }
            } else {
                //must do a join --> add the exchange to the new inputs.
                newInputs.add(input);
            }
        }

        // List equality is element-wise and ordered, so an unchanged list returns the original
        // scan instance.
        if (!scan.getInputs().equals(newInputs)) {
            // The copy keeps the traits, call, element type, row type and column mappings, and
            // changes only the inputs.
            return scan.copyWith(scan.getTraitSet(), newInputs, scan.getCall(), scan.getElementType(),
                scan.getRowType(), scan.getColumnMappings());
        } else {
            return scan;
        }
    }
}
