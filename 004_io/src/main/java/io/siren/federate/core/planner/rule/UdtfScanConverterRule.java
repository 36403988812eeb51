/*
 * Converts table function scans from the source convention to the search convention when the
 * called function is an index table function. The scan's cluster, call, element type, row type and
 * inputs are carried over into a table search scan bound to the function's Elasticsearch table.
 * Any other function leaves the scan unconverted.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.logical.SourceConvention;
import io.siren.federate.core.planner.logical.TableFunctionScan2;
import io.siren.federate.core.planner.rel.SearchRel;
import io.siren.federate.core.planner.rel.TableSearchScan;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.schema.IndexTableFunction;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;

/**
 * Converts a table function scan over an index table function into a table search scan.
 */
public final class UdtfScanConverterRule extends ConverterRule {
    public static final UdtfScanConverterRule INSTANCE = new UdtfScanConverterRule();

    private UdtfScanConverterRule() {
        // Only scans of class TableFunctionScan2 in SourceConvention are offered to convert.
        super(TableFunctionScan2.class, SourceConvention.INSTANCE, SearchRel.CONVENTION,
              UdtfScanConverterRule.class.getSimpleName());
    }

    @Override
    public RelNode convert(RelNode rel) {
        TableFunctionScan2 scan = (TableFunctionScan2) rel;
        final RelOptCluster cluster = scan.getCluster();
        final RelTraitSet traitSet = scan.getTraitSet();
        // The scan's call is taken to be a RexCall, and its operator decides whether the rule
        // applies.
        final RexCall rexCall = (RexCall) scan.getCall();
        final Type elementType = scan.getElementType();
        final RelDataType rowType = scan.getRowType();
        final List<RelNode> inputs = scan.getInputs();

        // Returning null tells ConverterRule that no conversion is made for this scan.
        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) {
            return null;
        }

        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        if (!(udtf.getFunction() instanceof IndexTableFunction)) {
            return null;
        }

        IndexTableFunction tableFunction = (IndexTableFunction) udtf.getFunction();
        // The new scan queries the table that the index table function is bound to.
        ElasticsearchTable table = tableFunction.getTable();

        // Only the convention trait is replaced; the scan's other traits are kept as they are.
        return new TableSearchScan(
            cluster,
            traitSet.replace(SearchRel.CONVENTION),
            inputs,
            rexCall,
            elementType,
            rowType,
            table
        );
    }
}
