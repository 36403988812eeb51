/*
 * Converter rule that moves SearchTableFunctionScan nodes from the Federate convention to the
 * Elasticsearch node convention. convert unwraps the scan's call down to the SearchTableFunction
 * behind a user-defined table function. It then builds a TableSearchScan over that function's
 * IndexTable, keeping the inputs, call, element type and row type. Calls to any other operator or
 * function return null, and the node is then left unconverted.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.logical.FederateConvention;
import io.siren.federate.core.planner.logical.SearchTableFunctionScan;
import io.siren.federate.core.planner.index.IndexTable;
import io.siren.federate.core.planner.index.SearchTableFunction;
import io.siren.federate.core.planner.rel.ElasticsearchNode;
import io.siren.federate.core.planner.rel.TableSearchScan;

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

/**
 * Maps a search table function scan to a TableSearchScan
 */
public class TableFunctionScanConverter extends ConverterRule {

    public static final TableFunctionScanConverter INSTANCE = new TableFunctionScanConverter();

    public TableFunctionScanConverter() {
        super(SearchTableFunctionScan.class,
                FederateConvention.INSTANCE, ElasticsearchNode.CONVENTION, TableFunctionScanConverter.class.getSimpleName());
    }

    @Override
    public RelNode convert(final RelNode rel) {
        final TableFunctionScan scan = (TableFunctionScan) rel;

        final RelOptCluster cluster = scan.getCluster();
        final RelTraitSet traitSet = scan.getTraitSet();
        // The cast assumes the scan's call is a RexCall.
        final RexCall rexCall = (RexCall) scan.getCall();
        final Type elementType = scan.getElementType();
        final RelDataType rowType = scan.getRowType();
        final List<RelNode> inputs = scan.getInputs();

        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) {
            // Operators other than user defined table functions are not converted
            return null;
        }

        final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        // A user-defined table function backed by anything other than a SearchTableFunction is not
        // converted either.
        if (!(udtf.getFunction() instanceof SearchTableFunction)) {
            return null;
        }

        final SearchTableFunction tableFunction = (SearchTableFunction) udtf.getFunction();
        final IndexTable table = tableFunction.getTable();

        // Only the convention trait changes; the inputs are passed through as they are, without
        // conversion.
        return new TableSearchScan(cluster,
                traitSet.replace(ElasticsearchNode.CONVENTION),
                inputs,
                rexCall,
                elementType,
                rowType,
                table);
    }
}
