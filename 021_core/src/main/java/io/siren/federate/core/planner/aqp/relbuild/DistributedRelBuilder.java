/*
 * Extends Calcite's RelBuilder so that plans are assembled from the federated logical nodes. A
 * shared FactoryContext supplies the project, join and exchange factories, so projects, joins and
 * exchanges made through the builder come out as LogicalFederatedProject, LogicalJoin and
 * LogicalExchange. Scans over an index are added as table-function scans: a SearchRex or
 * AggregationSearchRex carrying the SearchRequest becomes the single operand of the table function
 * registered under the schema alias. The resulting FederatedTableFunctionScan is then pushed onto
 * the builder's stack. joinWith joins the two top entries and then tags the new LogicalJoin with
 * its join algorithm and Dewey path.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.parser.QueryPlan;
import io.siren.federate.core.planner.aqp.schema.table.TableScanFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.TableFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.apache.calcite.tools.RelBuilder;
import org.elasticsearch.action.search.SearchRequest;

public class DistributedRelBuilder extends RelBuilder {

    /**
     * One stateless context shared by every builder; its factories decide which node classes
     * RelBuilder creates.
     */
    private static final Context CONTEXT = new FactoryContext();

    public DistributedRelBuilder(RelOptCluster cluster, RelOptSchema relOptSchema) {
        super(CONTEXT, cluster, relOptSchema);
    }

    public DistributedRelBuilder pushNode(RelNode node) {
        // Calls super.push directly rather than the overridden push, so the overrides at the end
        // of the class do not recurse. The cast holds because RelBuilder returns the builder
        // itself.
        return (DistributedRelBuilder) super.push(node);
    }

    public DistributedRelBuilder exchangeDistribution(RelDistribution distribution) {
        // RelBuilder.exchange creates the node through the context's ExchangeFactory, which
        // requires a PartitionedDistribution; any other distribution fails its assertion or cast.
        return (DistributedRelBuilder) super.exchange(distribution);
    }

    public DistributedRelBuilder searchScan(ExpressionTreeNode expressionTree, SearchRequest request, List<RelNode> inputs, String schemaAlias) {
        // The operand's type is the Java type of SearchRequest; searchScan and expressionScan
        // differ only in the Rex wrapper they build around the request.
        RelDataType type = getTypeFactory().createJavaType(SearchRequest.class);
        SearchRex rex = new SearchRex(expressionTree, request, type);
        return addTableFunction(TableScanFunction.class, inputs, rex, schemaAlias);
    }

    public DistributedRelBuilder expressionScan(SearchRequest request, List<RelNode> inputs, String schemaAlias, QueryPlan expressions) {
        RelDataType type = getTypeFactory().createJavaType(SearchRequest.class);
        AggregationSearchRex rex = new AggregationSearchRex(request, type, expressions);
        return addTableFunction(TableScanFunction.class, inputs, rex, schemaAlias);
    }

    /**
     * Resolves the table function, wraps rex in a call to it and pushes a merged table-function
     * scan over inputs. For a schema alias sales, operators are looked up under the compound name
     * sales._doc among user-defined table functions. relOptSchema must be a CalciteCatalogReader
     * or the cast throws.
     */
    private DistributedRelBuilder addTableFunction(Class<? extends TableFunction> tableFunction, List<RelNode> inputs, RexNode rex,
                                                   String name) {
        List<SqlOperator> operatorList = new ArrayList<>();
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(Arrays.asList(name, "_doc"), null, SqlParserPos.ZERO, null);

        ((CalciteCatalogReader) relOptSchema).lookupOperatorOverloads(myFuncIdentifier, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                SqlSyntax.FUNCTION, operatorList);
        // Picks the overload whose function has exactly the requested class.
        SqlUserDefinedTableFunction udtf = findTableFunction(operatorList, tableFunction);
        RexNode rexCall = getRexBuilder().makeCall(udtf, rex);

        // The element type and row type are derived from the same single argument that the call
        // carries.
        List<Object> arg = Collections.singletonList(rex);

        RelNode functionScan = FederatedTableFunctionScan.createMerged(cluster, inputs, rexCall, udtf.getFunction().getElementType(arg),
                udtf.getFunction().getRowType(getTypeFactory(), arg));
        pushNode(functionScan);

        return this;
    }

    /**
     * Returns the first operator whose function's class equals functionClass exactly, excluding
     * subclasses, and null when none matches. Every listed operator is cast, so an operator that
     * is not a user-defined table function throws ClassCastException.
     */
    private SqlUserDefinedTableFunction findTableFunction(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator : operatorList) {
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        return null;
    }

    public DistributedRelBuilder joinWith(JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType,
                                          DeweyPath joinDeweyPath) {
        // Needs two relations on the stack, and the join replaces both at the top. The context's
        // JoinFactory makes the node a LogicalJoin, which the cast on peek relies on.
        super.join(joinType, condition);
        LogicalJoin join = (LogicalJoin) peek();
        join.setAlgoType(algoType);
        join.setDeweyPath(joinDeweyPath);
        return this;
    }

    /**
     * Routes RelBuilder's own entry points through the typed variants, so callers holding a plain
     * RelBuilder get the same behaviour.
     */
    @Override
    public RelBuilder exchange(RelDistribution distribution) {
        return exchangeDistribution(distribution);
    }

    @Override
    public RelBuilder push(RelNode node) {
        return pushNode(node);
    }

}
