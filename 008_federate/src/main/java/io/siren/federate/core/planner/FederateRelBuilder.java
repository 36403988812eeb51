package io.siren.federate.core.planner;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.SearchRequestTable;
import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.JoinPositionRel;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.PlanRoot;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.rex.SearchRexNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

/**
 * A special {@link RelBuilder} that pushes Elasticsearch specific nodes such as Search nodes.
 */
public class FederateRelBuilder extends RelBuilder {

    public static final int DEFAULT_VALUE = 0;

    protected FederateRelBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
        super(new PlanConfig(), cluster, reader);
    }

    public SearchRexBuilder getPlanRexBuilder() {
        return (SearchRexBuilder) super.getRexBuilder();
    }

    /**
     * Pushes a table function scan over the given inputs. The catalog must hold a table function
     * of exactly this class under the identifier name._doc; otherwise this throws.
     */
    private FederateRelBuilder addTableFunctionScan(
        Class<? extends TableFunction> tableFunction,
        List<RelNode> inputs,
        RexNode query,
        String name
    ) {
        List<SqlOperator> operatorList = new ArrayList<>();
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(
            Arrays.asList(name, "_doc"),
            null,
            SqlParserPos.ZERO,
            null
        );
        ((CalciteCatalogReader) this.relOptSchema).lookupOperatorOverloads(
                myFuncIdentifier,
                SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                SqlSyntax.FUNCTION,
                operatorList,
                ((CalciteCatalogReader) this.relOptSchema).nameMatcher()
            );

        SqlUserDefinedTableFunction udtf = findUdtf(operatorList, tableFunction);
        if (udtf == null) {
            throw new IllegalArgumentException(
                "No table function of class " + tableFunction.getName() + " found for table " + name + "._doc");
        }
        RexNode rexCall = getPlanRexBuilder().makeCall(udtf, query);
        // The element type and the row type are both computed from this single query argument, so
        // they must agree with the call built above.
        List<Object> arg = Collections.singletonList(query);

            RelNode functionScan = SirenTableFunctionScan.newWithMergedRowType(
                this.cluster,
                inputs,
                rexCall,
                udtf.getFunction()
                    .getElementType(arg),

                udtf.getFunction()
                    .getRowType(getTypeFactory(), arg)
            );
        this.pushNode(functionScan);
        return this;
    }

    public FederateRelBuilder projectExprs(RexNode... nodes) {
        return (FederateRelBuilder) super.project(nodes);
    }

    public FederateRelBuilder pushNode(RelNode node) {
        return (FederateRelBuilder) super.push(node);
    }

    /**
     * Generates a search scan from a search request with a query node.
     * @param request The federated req.
     * @param requestId The dewey path of the req.
     * @param inputs The inputs of the search scan.
     * @param schemaAlias The schema alias.
     * @return The RelBuilder with the search scan pushed to the stack.
     */
    public FederateRelBuilder searchScan(
        SearchRequest request,
        DeweyPath requestId,
        List<RelNode> inputs,
        String schemaAlias
    ) {
        // A plain search scan is a path scan with an empty aggregation path.
        return searchScanWithPath(request, requestId, inputs, schemaAlias, List.of());
    }

    /**
     * Generates a search scan from a search request with a query node.
     * @param request The federated req.
     * @param requestId The dewey path of the req.
     * @param inputs The inputs of the search scan.
     * @param schemaAlias The schema alias.
     * @param aggregationPath The aggregation path.
     * @return The RelBuilder with the search scan pushed to the stack.
     */
    public FederateRelBuilder searchScanWithPath(
        SearchRequest request,
        DeweyPath requestId,
        List<RelNode> inputs,
        String schemaAlias,
        List<String> aggregationPath
    ) {
        SearchRexNode query = getPlanRexBuilder().createSearchNode(request, requestId, aggregationPath);
        return addTableFunctionScan(
            SearchRequestTable.class,
            inputs,
            query,
            schemaAlias
        );
    }

    /**
     * Finds the UDTF whose function has the given class.
     */
    private SqlUserDefinedTableFunction findUdtf(
        List<SqlOperator> operatorList,
        Class<? extends TableFunction> functionClass
    ) {
        // The cast assumes the lookup above, filtered to user-defined table functions, yields only
        // SqlUserDefinedTableFunction operators. Matching uses class equality, so a subclass of
        // functionClass does not match; the first match wins.
        for (SqlOperator operator : operatorList) {
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        return null;
    }

    @Override
    public RelBuilder filter(Iterable<? extends RexNode> predicates) {
        // The base filter runs inside a privileged block, and SpecialPermission.check first
        // requires the caller to hold the Elasticsearch special permission.
        SpecialPermission.check();
        return AccessController
            .doPrivileged((PrivilegedAction<RelBuilder>) () -> super.filter(predicates));
    }

    public RelNode toFederateNode(RelNode relNode) {
        return PlanRoot.create(List.of(relNode));
    }

    /**
     * Join with a siren algorithm.
     */
    public FederateRelBuilder joinWithAlgo(JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType) {
        // super.join leaves the new join on top of the stack; the cast requires that node to be an
        // AlgoJoin.
        super.join(joinType, condition);
        AlgoJoin join = (AlgoJoin) peek();
        join.setAlgoType(algoType);
        return this;
    }

    public FederateRelBuilder pushJoinPath(DeweyPath joinDeweyPath) {
        return pushNode(JoinPositionRel.create(cluster, joinDeweyPath));
    }

    /**
     * This override and the two below route base calls through the typed methods. They call super,
     * not themselves, so they do not recurse.
     */
    @Override
    public RelBuilder project(RexNode[] nodes) {
        return projectExprs(nodes);
    }

    @Override
    public RelBuilder push(RelNode node) {
        return pushNode(node);
    }

    @Override
    public RexBuilder getRexBuilder() {
        return getPlanRexBuilder();
    }
}
