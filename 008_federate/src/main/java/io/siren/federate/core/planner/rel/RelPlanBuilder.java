/*
 * A Calcite RelBuilder built with FactoryContext, so the joins, projections and exchanges it
 * creates are this planner's own node types. addSearchScan turns a search request and its
 * expression tree into a table function scan. It wraps both in a SearchRexNode, looks up the
 * user-defined table functions registered under the schema alias, keeps the one backed by
 * QueryTableFunction, and pushes the resulting scan onto the builder stack. addJoin builds a join
 * from the top two stack entries and then sets the algorithm type and Dewey path on it.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.search.elasticsearch.QueryTableFunction;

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

public class RelPlanBuilder extends RelBuilder {

    /**
     * One context instance is shared by every builder; its factories are static.
     */
    private static final Context CONTEXT = new FactoryContext();

    public RelPlanBuilder(RelOptCluster cluster, RelOptSchema relOptSchema) {
        super(CONTEXT, cluster, relOptSchema);
    }

    public RelPlanBuilder pushNode(RelNode node) {
        // The cast holds because RelBuilder's push returns the builder it was called on.
        return (RelPlanBuilder) super.push(node);
    }

    public RelPlanBuilder exchangeNode(RelDistribution distribution) {
        return (RelPlanBuilder) super.exchange(distribution);
    }
    public RelPlanBuilder addSearchScan(TreeNode expressionTree, SearchRequest request, List<RelNode> inputs, String schemaAlias) {
        final RelDataType type = getTypeFactory().createJavaType(SearchRequest.class);
        final SearchRexNode searchRexNode = new SearchRexNode(expressionTree, request, type);

        return addTableFunctionScan(QueryTableFunction.class, inputs, searchRexNode, schemaAlias);
    }

    private RelPlanBuilder addTableFunctionScan(Class<? extends TableFunction> tableFunction, List<RelNode> inputs, RexNode searchNode, String name) {
        final List<SqlOperator> operatorList = new ArrayList<>();
        // The lookup name is the two-part identifier made of the schema alias followed by _doc.
        // The casts below require relOptSchema to be a CalciteCatalogReader.
        final SqlIdentifier myFuncIdentifier = new SqlIdentifier(Arrays.asList(name, "_doc"),
                null, SqlParserPos.ZERO, null);

        ((CalciteCatalogReader) relOptSchema).lookupOperatorOverloads(myFuncIdentifier, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                SqlSyntax.FUNCTION, operatorList, ((CalciteCatalogReader) relOptSchema).nameMatcher());

        // Several overloads may share the name; only the one whose function is exactly the
        // requested class is used.
        final SqlUserDefinedTableFunction udtf = findTableFunction(operatorList, tableFunction);

        final RexNode rexCall = getRexBuilder().makeCall(udtf,
                new RexNode[]{searchNode});

        // The same single argument is passed to both getElementType and getRowType, so the scan's
        // element and row types are derived from this search node.
        final List<Object> arg = Collections.singletonList(searchNode);

        // The scan is built over the given inputs and then pushed, leaving it on top of the stack
        // for the next builder call.
        final RelNode functionScan = LogicalTableFunctionScan.createWithInputFields(cluster, inputs, rexCall, udtf.getFunction().getElementType(arg),
                udtf.getFunction().getRowType(getTypeFactory(), arg));

        pushNode(functionScan);
        return this;
    }

    /**
     * Every operator is cast to SqlUserDefinedTableFunction, so the list must hold only those.
     * Returns the first exact class match, or null when there is none; subclasses of functionClass
     * do not match.
     */
    private SqlUserDefinedTableFunction findTableFunction(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator : operatorList) {
            final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        return null;
    }

    public RelPlanBuilder addJoin(JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType, DeweyPath joinDeweyPath) {
        // super.join pops the two top inputs and pushes the join, and peek then returns it. The
        // cast relies on the FactoryContext join factory creating a LogicalJoin.
        super.join(joinType, condition);
        final LogicalJoin join = (LogicalJoin)peek();
        join.setAlgoType(algoType);
        join.setDeweyPath(joinDeweyPath);
        return this;
    }

    @Override
    public RelBuilder exchange(RelDistribution distribution) {
        return exchangeNode(distribution);
    }

    @Override
    public RelBuilder push(RelNode node) {
        return pushNode(node);
    }
}
