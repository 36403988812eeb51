/*
 * Extends Calcite's RelBuilder so that search operators can be added to a relational plan.
 * searchScan wraps an expression tree and a search request in a SearchRexNode and hands it to
 * addFunctionScan. addFunctionScan resolves the SearchTableFunction overload from the catalog,
 * builds a function scan and pushes it on the builder stack. joinWithAlgo pushes a join and then
 * sets the algorithm and Dewey path on it. The push and exchange overrides send RelBuilder's own
 * calls through the subclass methods, so chained calls keep returning this builder type.
 */
package io.siren.federate.core.planner.relational;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.engine.expression.DeweyPath;
import io.siren.federate.core.planner.engine.expression.ExpressionTree;
import io.siren.federate.core.planner.engine.function.table.SearchTableFunction;
import io.siren.federate.core.planner.engine.logical.FunctionScanFactory;
import io.siren.federate.core.planner.engine.logical.LogicalJoin;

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

/**
 * Builder focusing on Search operators
 *
 */
public class SearchRelBuilder extends RelBuilder {

    /**
     * One shared context instance is passed to the RelBuilder constructor of every builder.
     */
    private static final Context CONTEXT = new RelContext();

    public SearchRelBuilder(RelOptCluster cluster, RelOptSchema relOptSchema) {
        super(CONTEXT, cluster, relOptSchema);
    }

    /**
     * Push a search node
     */
    public SearchRelBuilder pushNode(RelNode node) {
        // The cast holds because super.push returns the builder it was called on, which is this
        // SearchRelBuilder.
        return (SearchRelBuilder) super.push(node);
    }

    /**
     * Change the relation distribution, eventually inserting an exchange operator
     */
    public SearchRelBuilder exchangeDistribution(RelDistribution distribution) {
        return (SearchRelBuilder) super.exchange(distribution);
    }

    /**
     * Build a search scan
     */
    public SearchRelBuilder searchScan(ExpressionTree expressionTree, SearchRequest request, List<RelNode> inputs, String schemaAlias) {
        // The rex node is typed as the Java type of SearchRequest, not as a relational row type.
        RelDataType type = getTypeFactory().createJavaType(SearchRequest.class);
        SearchRexNode q = new SearchRexNode(expressionTree, request, type);
        // schemaAlias becomes the first part of the function identifier that is looked up in
        // addFunctionScan.
        return addFunctionScan(SearchTableFunction.class, inputs, q, schemaAlias);
    }

    /**
     * Requires relOptSchema to be a CalciteCatalogReader, because the cast below throws otherwise.
     * The new scan ends up on top of the stack, above any nodes already there.
     */
    private SearchRelBuilder addFunctionScan(Class<? extends TableFunction> tableFunction, List<RelNode> inputs,
            RexNode q, String name) {
        List<SqlOperator> operatorList = new ArrayList<>();

        // The identifier is the two parts [name, "_doc"]. For example, alias "s1" looks up s1._doc
        // among the user-defined table functions.
        SqlIdentifier myFuncIdentifier =
                new SqlIdentifier(Arrays.asList(name, "_doc"), null, SqlParserPos.ZERO, null);

        ((CalciteCatalogReader) relOptSchema).lookupOperatorOverloads(
                myFuncIdentifier,
                SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                SqlSyntax.FUNCTION,
                operatorList);

        // extract the search table function
        SqlUserDefinedTableFunction udtf = findUdtf(operatorList, tableFunction);
        // The call wraps the SearchRexNode as its single operand. The same single-element list is
        // then given to the function to derive the element type and the row type of the scan.
        RexNode rexCall = getRexBuilder().makeCall(udtf, q);
        List<Object> arg = Collections.singletonList(q);
        RelNode functionScan = FunctionScanFactory.create(cluster, inputs, rexCall,
                udtf.getFunction().getElementType(arg),
                udtf.getFunction().getRowType(getTypeFactory(), arg));
        // push the function scan on top
        pushNode(functionScan);
        return this;
    }

    /**
     * Matches on exact class equality, so a subclass of functionClass is not accepted.
     */
    private SqlUserDefinedTableFunction findUdtf(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator : operatorList) {
            // Every operator returned by the lookup is cast, so an operator of any other kind
            // throws ClassCastException.
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        // Returned when no overload's function has exactly the requested class.
        return null;
    }

    /**
     * super.join combines the top two stack entries and leaves the join on top. peek then gives
     * that join so the algorithm and Dewey path can be set on it.
     */
    public SearchRelBuilder joinWithAlgo(JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType, DeweyPath joinDeweyPath) {
        super.join(joinType, condition);
        // The cast needs the node left by super.join to be the engine's LogicalJoin, otherwise it
        // throws ClassCastException.
        LogicalJoin join = (LogicalJoin) peek();
        join.setAlgoType((algoType));
        join.setDeweyPath(joinDeweyPath);
        return this;
    }

    /**
     * Overriding exchange means that callers typed as RelBuilder also reach exchangeDistribution.
     */
    @Override
    public RelBuilder exchange(RelDistribution distribution) {
        return exchangeDistribution(distribution);
    }

    /**
     * Redefine the RelBuilder.push method to return a search builder.
     */
    @Override
    public RelBuilder push(RelNode node) {
        // There is no recursion here, because pushNode calls super.push and not this override.
        return pushNode(node);
    }

}
