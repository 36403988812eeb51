/*
 * Calcite ConverterRule that turns a FunctionScanFactory in LogicalDataConvention into a
 * TableSearchScan in ElasticsearchRel.CONVENTION. It returns null, meaning no conversion, unless
 * the scan's call invokes a SqlUserDefinedTableFunction backed by a TableFunction2. In that case
 * the new scan reuses the original inputs, call, element type and row type, and reads the
 * IndexTable that the function holds.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.logical.FunctionScanFactory;
import io.siren.federate.core.planner.logical.LogicalDataConvention;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.schema.TableFunction2;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;

public final class TableFunctionScanConverter extends ConverterRule {
    public static final TableFunctionScanConverter INSTANCE = new TableFunctionScanConverter();

    private TableFunctionScanConverter() {
        super(FunctionScanFactory.class, LogicalDataConvention.INSTANCE, ElasticsearchRel.CONVENTION,
                TableFunctionScanConverter.class.getSimpleName());
    }

    @Override
    public RelNode convert(RelNode rel) {
        final FunctionScanFactory scan = (FunctionScanFactory) rel;
        final RelOptCluster cluster = scan.getCluster();
        final RelTraitSet traitSet = scan.getTraitSet();
        // The call is cast to RexCall before any check, so a scan whose call is not a RexCall
        // throws here instead of returning null.
        final  RexCall rexCall = (RexCall) scan.getCall();
        final Type elementType = scan.getElementType();
        final RelDataType rowType = scan.getRowType();
        final List<RelNode> inputs = scan.getInputs();

        // Returning null tells Calcite this rule does not apply, which leaves the node for other
        // rules.
        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) {
            return null;
        }

        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        if (!(udtf.getFunction() instanceof TableFunction2)) {
            return null;
        }

        TableFunction2 tableFunction = (TableFunction2) udtf.getFunction();
        IndexTable table = tableFunction.getTable();
        // replace swaps only the convention trait; every other trait of the original scan is
        // carried over.
        return new TableSearchScan(cluster, traitSet.replace(ElasticsearchRel.CONVENTION), inputs, rexCall, elementType, rowType, table);
    }

}
