/*
 * Converts a scan whose call is a user-defined table function backed by an IndexTableFunction. The
 * function's ElasticsearchTable becomes the table of a new TableSearchScan with the same inputs,
 * call and types. DataScanRule, RemoteScanRule and JoinBroadcastRule later match that
 * TableSearchScan.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.ElasticsearchRelNode;
import io.siren.federate.core.planner.elasticsearch.TableSearchScan;
import io.siren.federate.core.planner.rel.JoinConvention;
import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.schema.IndexTableFunction;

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
 * Converts SearchScan nodes from the SIREN join convention into TableSearchScans in the
 * Elasticsearch convention. Only calls to an IndexTableFunction are converted.
 */
public class TableFunctionRule extends ConverterRule {

    public final static TableFunctionRule INSTANCE = new TableFunctionRule();

    public TableFunctionRule() {
        super(SearchScan.class, JoinConvention.convention, ElasticsearchRelNode.convention,
                TableFunctionRule.class.getSimpleName());
    }

    @Override
    public RelNode convert(RelNode rel) {
        // The rel is treated as a TableFunctionScan so its call, element type and inputs can be
        // read.
        TableFunctionScan scan = (TableFunctionScan) rel;
        RelOptCluster cluster = scan.getCluster();
        RelTraitSet traitSet = scan.getTraitSet();
        RexCall rexCall = (RexCall) scan.getCall();
        Type elementType = scan.getElementType();
        RelDataType rowType = scan.getRowType();
        List<RelNode> inputs = scan.getInputs();


        // Returning null from convert tells Calcite the conversion does not apply, and the node
        // stays as it was. Any operator that is not a user-defined table function, or one not
        // backed by an IndexTableFunction, is skipped this way.
        if (!(rexCall.getOperator() instanceof SqlUserDefinedTableFunction)) return null;

        SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) rexCall.getOperator();
        if (!(udtf.getFunction() instanceof IndexTableFunction)) return null;

        IndexTableFunction tableFunction = (IndexTableFunction) udtf.getFunction();
        ElasticsearchTable table = tableFunction.getTable();

        // Only the convention trait is replaced, and every other trait comes from the original
        // scan.
        return new TableSearchScan(cluster,
                traitSet.replace(ElasticsearchRelNode.convention),
                inputs,
                rexCall,
                elementType,
                rowType,
                table
        );
    }
}
