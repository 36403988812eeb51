/*
 * Converter rule that turns an EsScan in EsConvention into a DeweyPathNode in ElasticsearchRel's
 * convention. It applies only when the scan's call is a user-defined table function backed by a
 * SearchTableBase. That function's ElasticsearchTable goes to the new node together with the
 * scan's cluster, inputs, call, element type and row type. For any other scan convert returns
 * null, which ConverterRule takes to mean the rel cannot be converted.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.planner.join.EsConvention;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.types.ElasticsearchTable;
import io.siren.federate.core.planner.types.SearchTableBase;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.physical.ElasticsearchRel;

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
        super(EsScan.class,
                EsConvention.INSTANCE,
                ElasticsearchRel.CONVENTION,
                TableFunctionScanConverter.class.getSimpleName());
    }

    @Override public RelNode convert(RelNode rel) {
        final EsScan scan = (EsScan) rel;

        final RelOptCluster cluster = scan.getCluster();
        final RelTraitSet traitSet = scan.getTraitSet();
        // The call is assumed to be a RexCall; any other RexNode fails here with
        // ClassCastException before the operator checks run.
        final RexCall rexCall = (RexCall) scan.getCall();
        final Type elementType = scan.getElementType();
        final RelDataType rowType = scan.getRowType();
        final List<RelNode> inputs = scan.getInputs();
        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) {
            // Returning null leaves the scan as it is instead of failing, so other rules can still
            // handle it.
            return null;
        }
        final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        if (!(udtf.getFunction() instanceof SearchTableBase)) {
            return null;
        }
        final SearchTableBase tableFunction = (SearchTableBase) udtf.getFunction();
        final ElasticsearchTable table = tableFunction.getTable();

        return new DeweyPathNode(cluster,
                traitSet.replace(ElasticsearchRel.CONVENTION),
                inputs,
                rexCall,
                elementType,
                rowType,
                table);
    }

}
