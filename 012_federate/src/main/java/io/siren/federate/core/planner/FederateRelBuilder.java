/*
 * Extends Calcite's RelBuilder so plans can be built from search requests as table-function scans
 * and joins can carry an algorithm type. search wraps the request in a rex node, finds the table
 * function registered under the schema alias and pushes a scan node. joinWithAlgo builds a join
 * through FactoryContext and then sets the algorithm on the node at the top of the stack. The
 * overrides of project, push and getRexBuilder route through the covariant helper methods and the
 * cluster's QueryRexBuilder.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.EmptyJoin;
import io.siren.federate.core.planner.rel.FederateScanFactory;
import io.siren.federate.core.planner.rel.JoinRelFactory;
import io.siren.federate.core.planner.rex.QueryRexBuilder;
import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.schema.SearchTableFunction;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.TableFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.apache.calcite.tools.RelBuilder;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.search.SearchRequest;

public class FederateRelBuilder extends RelBuilder {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Creates a FederateRelBuilder.
     *
     */
    protected FederateRelBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
        super(new FactoryContext(), cluster, reader);
    }

    public QueryRexBuilder getCustomRexBuilder() {
        // The cast holds for builders from BasePlanner, whose cluster is created with a
        // QueryRexBuilder.
        return (QueryRexBuilder) super.getRexBuilder();
    }



    /**
     * @param tableFunction the class of the table function to look up
     * @param inputs the inputs of the function scan
     * @param operand the operand of the table function call
     * @param name the schema name under which the function is looked up
     * @return this builder, with the function scan pushed
     */
    private FederateRelBuilder addTableFunctionScan(Class<? extends TableFunction> tableFunction, List<RelNode> inputs, RexNode operand, String name) {

        List<SqlOperator> operatorList = new ArrayList<>();
        // Functions are looked up under the two-part name alias then "_doc", so the schema
        // registered under that alias in newRelBuilder must expose a function by that name.
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(
            Arrays.asList(name, "_doc"),
            null,
            SqlParserPos.ZERO, null);

        ((CalciteCatalogReader) this.relOptSchema).lookupOperatorOverloads(myFuncIdentifier, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION, SqlSyntax.FUNCTION, operatorList);
        // All overloads under that name are collected, and only one whose function object has
        // exactly the requested class is used.
        SqlUserDefinedTableFunction udtf = findFunction(operatorList, tableFunction);
        RexNode rexCall = getCustomRexBuilder().makeCall(udtf, operand);
        // The element type and the row type are both derived from the same single operand, the
        // search request rex node.
        RelNode functionScan = FederateScanFactory.create(cluster, inputs, rexCall, udtf.getFunction().getElementType(Collections.singletonList(operand)), udtf.getFunction().getRowType(getTypeFactory(), Collections.singletonList(operand))
        );
        push2(functionScan);
        return this;
    }

    public FederateRelBuilder project2(RexNode... nodes) {
        return (FederateRelBuilder) super.project(nodes);
    }

    public FederateRelBuilder push2(RelNode node) {
        return (FederateRelBuilder) super.push(node);
    }

    public FederateRelBuilder search(SearchRequest request, String schemaAlias) {
        // A new random UUID per call gives two searches of the same request distinct ids.
        return search(request, UUID.randomUUID(), Collections.emptyList(), schemaAlias);
    }

    public FederateRelBuilder search(SearchRequest request, List<RelNode> inputs, String schemaAlias) {
        return search(request, UUID.randomUUID(), inputs, schemaAlias);
    }

    public FederateRelBuilder search(SearchRequest request, UUID requestId, List<RelNode> inputs, String schemaAlias) {
        SearchRequestRexNode searchRequestRexNode = getCustomRexBuilder().createSearchRequestRexNode(request, requestId);
        return addTableFunctionScan(SearchTableFunction.class, inputs, searchRequestRexNode, schemaAlias);
    }



    private SqlUserDefinedTableFunction findFunction(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator: operatorList) {
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            // Exact class equality: a subclass of the requested function class does not match.
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        return null;
    }

    /** Runs the parent filter creation in a privileged block. */
    @Override
    public RelBuilder filter(Iterable<? extends RexNode> predicates) {
        // Holding SpecialPermission is required before the privileged block, so a caller without
        // it gets a SecurityException.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // Parent filter creation runs with this code's own permissions rather than the caller's.
        return AccessController.doPrivileged((PrivilegedAction<RelBuilder>) () -> super.filter(predicates));
    }

    public RelNode wrapPlan (RelNode relNode) {
        // Wraps the node without touching the builder stack.
        return ZeroCostSingleRel.create(relNode);
    }

    public FederateRelBuilder joinWithAlgo(JoinRelType joinType,
            RexNode condition,  JoinQueryBuilder.AlgoType algoType) {
        // The parent join pops both inputs and pushes a node made by FactoryContext's join
        // factory, which is why the top of the stack is cast to JoinRelFactory.
        super.join(joinType, condition);
        JoinRelFactory join = (JoinRelFactory) peek();
        join.setAlgoType(algoType);
        return this;

    }

    public FederateRelBuilder sourceScan(UUID searchRequestId, List<RexNode> fields) {
        // Pushes an EmptyJoin leaf for the given request id and fields instead of a scan.
        return push2(EmptyJoin.create(cluster, searchRequestId, fields));
    }


    /**
     * Overriding the parent entry points makes callers of the plain RelBuilder API go through the
     * same covariant helpers.
     */
    @Override
    public RelBuilder project(RexNode[] nodes) {
        return project2(nodes);
    }

    @Override
    public RelBuilder push(RelNode node) {
        return push2(node);
    }

    @Override
    public RexBuilder getRexBuilder() {
        return getCustomRexBuilder();
    }

}
