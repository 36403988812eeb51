/*
 * Reaches the IndexTable behind a function scan's user-defined table function and builds a
 * TableSearchScan over it. The new scan keeps the cluster, inputs, call, element type and row
 * type, and only the convention trait is replaced. Returning null tells the ConverterRule that
 * this node cannot be converted, which happens when the call is not an IndexTableFunction. The
 * scans produced here are the ones the scan rules in this package match on.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.elasticsearch.IndexTableFunction;
import io.siren.federate.core.planner.join2.SirenConvention;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.TableSearchScan;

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
 * Converts a {@link SirenTableFunctionScan} to a
 * {@link ElasticsearchRel#CONVENTION ELASTICSEARCH}
 * {@link io.siren.federate.core.planner.physical.TableSearchScan}.
 * <p>In order to do this it must detect that the operation is querying an Elasticsearch index.</p>
 */
public final class TableFunctionScanConverter
        extends ConverterRule {

    /** Instance. */
    public static final TableFunctionScanConverter INSTANCE =
            new TableFunctionScanConverter();

    //~ Constructors -----------------------------------------------------------

    private TableFunctionScanConverter() {
        // The rule fires for SirenTableFunctionScan nodes in SirenConvention and declares
        // ELASTICSEARCH as the output convention.
        super(SirenTableFunctionScan.class, SirenConvention.CONVENTION,
                ElasticsearchRel.CONVENTION, TableFunctionScanConverter.class.getSimpleName());
    }

    //~ Methods ----------------------------------------------------------------

    public RelNode convert(RelNode rel) {
        final SirenTableFunctionScan logicalInput = (SirenTableFunctionScan) rel;

        final RelOptCluster cluster = logicalInput.getCluster();
        final RelTraitSet traitSet = logicalInput.getTraitSet();
        // The call is cast to RexCall without a check, so getCall is expected always to return
        // one.
        final RexCall call = (RexCall) logicalInput.getCall();
        final Type elementType = logicalInput.getElementType();
        final RelDataType rowType = logicalInput.getRowType();
        final List<RelNode> inputs = logicalInput.getInputs();

        // Two checks narrow the operator: first to a user-defined table function, then its
        // function to an IndexTableFunction. If either check fails, the result is null.
        if (!(call.getOperator() instanceof SqlUserDefinedTableFunction)) {
            return null;
        }

        final SqlUserDefinedTableFunction udtf =
                (SqlUserDefinedTableFunction) call.getOperator();
        if (!(udtf.getFunction() instanceof IndexTableFunction)) {
            return null;
        }

        final IndexTableFunction tableFunction = (IndexTableFunction) udtf.getFunction();
        final IndexTable table = tableFunction.getTable();

        // replace swaps only the convention and keeps the other traits. The inputs pass through
        // unchanged, so any Project-over-join inputs remain for JoinSearchScanRule to rewrite.
        return new TableSearchScan(
                cluster,
                traitSet.replace(ElasticsearchRel.CONVENTION),
                inputs,
                (RexCall) logicalInput.getCall(),
                elementType,
                rowType,
                table);
    }
}
