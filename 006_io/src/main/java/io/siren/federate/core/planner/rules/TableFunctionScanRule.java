/*
 * Converts a TableFunctionScan from the scan convention into a SearchScan in the search
 * convention. It does so only when the scan's call invokes a user-defined table function backed by
 * this code's TableFunction. Cluster, inputs, call, element type and row type carry over
 * unchanged, and the table comes from the function. Any other call yields null, which the
 * converter rule framework treats as no conversion.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.logical.ScanConvention;
import io.siren.federate.core.planner.logical.TableFunctionScan;
import io.siren.federate.core.planner.physical.SearchConvention;
import io.siren.federate.core.planner.physical.SearchScan;
import io.siren.federate.core.planner.table.Table;
import io.siren.federate.core.planner.table.TableFunction;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;

public final class TableFunctionScanRule extends ConverterRule {

    public static final TableFunctionScanRule INSTANCE = new TableFunctionScanRule();

    private TableFunctionScanRule() {
        super(TableFunctionScan.class,
                ScanConvention.INSTANCE, SearchConvention.INSTANCE,
                TableFunctionScanRule.class.getSimpleName());
    }

    @Override
    public RelNode convert(final RelNode rel) {
        final TableFunctionScan scan = (TableFunctionScan) rel;
        final RelOptCluster cluster = scan.getCluster();
        final RelTraitSet traitSet = scan.getTraitSet();
        // The cast assumes the scan's call is a RexCall; any other RexNode throws here.
        final RexCall rexCall = (RexCall) scan.getCall();
        final Type elementType = scan.getElementType();
        final RelDataType rowType = scan.getRowType();
        final List<RelNode> inputs = scan.getInputs();
        if (rexCall.getOperator() instanceof SqlUserDefinedTableFunction) {
            final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();

            // Only functions of the planner's own TableFunction type can supply a Table; other
            // user-defined table functions fall through to null.
            if (udtf.getFunction() instanceof TableFunction) {
                final TableFunction tableFunction = (TableFunction) udtf.getFunction();
                final Table table = tableFunction.getTable();
                // Only the convention trait is swapped to SearchConvention; the other traits stay
                // as they were on the scan.
                return new SearchScan(cluster, traitSet.replace(SearchConvention.INSTANCE), inputs, rexCall, elementType, rowType, table);
            }
        }
        // Returning null leaves the TableFunctionScan as it is, with no equivalent registered.
        return null;
    }
}
