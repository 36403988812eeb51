/*
 * Converts a DatasourceScan in the federated convention into a TableSearchScan in the distributed
 * convention. This happens only when its call invokes a user-defined table function backed by a
 * SearchTableFunction. The new scan keeps the original cluster, inputs, call, element type and row
 * type, and reads the SearchTable that the function wraps.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.exec.DistributedConvention;
import io.siren.federate.core.planner.exec.TableSearchScan;
import io.siren.federate.core.planner.logical.DatasourceScan;
import io.siren.federate.core.planner.logical.FederatedConvention;
import io.siren.federate.core.planner.schema.SearchTable;
import io.siren.federate.core.planner.schema.SearchTableFunction;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;

public class TableFunctionScanConverter extends ConverterRule {

    public static final TableFunctionScanConverter INSTANCE = new TableFunctionScanConverter();

    public TableFunctionScanConverter() {
        super(
                DatasourceScan.class,
                FederatedConvention.INSTANCE,
                DistributedConvention.INSTANCE,
                TableFunctionScanConverter.class.getSimpleName());
    }

    @Override
    public RelNode convert(RelNode rel) {
        // The incoming node is cast to TableFunctionScan. Its call is likewise cast to RexCall
        // before the operator is inspected.
        TableFunctionScan scan = (TableFunctionScan) rel;
        RelOptCluster cluster = scan.getCluster();
        RelTraitSet traitSet = scan.getTraitSet();
        RexCall rexCall = (RexCall) scan.getCall();
        Type elementType = scan.getElementType();
        RelDataType rowType = scan.getRowType();
        List<RelNode> inputs = scan.getInputs();
        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) {
            // Returning null tells the ConverterRule that this node cannot be converted, so the
            // planner registers no alternative for it.
            return null;
        }
        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        if (!(udtf.getFunction() instanceof SearchTableFunction)) {
            // only table functions backed by a search table are converted
            return null;
        }
        SearchTableFunction tableFunction = (SearchTableFunction) udtf.getFunction();
        SearchTable table = tableFunction.getTable();
        // Only the convention trait is replaced; any other traits in the set carry over from the
        // original scan.
        return new TableSearchScan(
                cluster,
                traitSet.replace(DistributedConvention.INSTANCE),
                inputs,
                rexCall,
                elementType,
                rowType,
                table);
    }

}
