/*
 * Extends Calcite's relation builder so that plans are assembled from this planner's own nodes.
 * Passing a FactoryContext to the parent routes the inherited project and join calls to EsProject
 * and AlgoJoin. scanSearch wraps an Elasticsearch search request in a search node, resolves the
 * matching user-defined table function in the catalog, and pushes an EsScan onto the builder's
 * stack. Methods return the builder so calls can chain, and joinWithAlgo, pushDeweyJoin and the
 * scans all act on that shared stack.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rewrite.DeweyPath;
import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.JoinPositionRel;
import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.types.SearchRequestTable;
import io.siren.federate.core.planner.wrapper.NodeWrapper;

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

public class FederateRelBuilder extends RelBuilder {
    public static final int ZERO = 0;
    protected FederateRelBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
        super(new FactoryContext(), cluster, reader);
    }

    /**
     * The cast requires that the cluster was created with a SearchRexBuilder; calling super avoids
     * recursing into the getRexBuilder override below.
     */
    public SearchRexBuilder getFederateRexBuilder() {
        return (SearchRexBuilder)super.getRexBuilder();
    }

    private FederateRelBuilder scanTableFunction(
            Class<? extends TableFunction> tableFunction,
            List<RelNode> inputs,
            RexNode q,
            String name) {

        List<SqlOperator> operatorList = new ArrayList<>();

        // The function is looked up under the two-part name made of the schema alias and "_doc".
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(Arrays.asList(new String[]{name, "_doc"}), null, SqlParserPos.ZERO, null);

        ((CalciteCatalogReader) relOptSchema)
                .lookupOperatorOverloads(
                        myFuncIdentifier,
                        SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                        SqlSyntax.FUNCTION,
                        operatorList);

        // findTableFunction returns null when no overload is exactly of the requested class, and
        // the lines below dereference the result, so the alias must resolve to such a function.
        SqlUserDefinedTableFunction udtf = findTableFunction(operatorList, tableFunction);

        RexNode rexCall = getFederateRexBuilder().makeCall(udtf, q);

        List<Object> arg = Collections.singletonList(q);

        // Element type and row type both come from the table function, with the search node as its
        // only argument.
        RelNode functionScan = EsScan.create(
                cluster, inputs, rexCall,
                udtf.getFunction().getElementType(arg),
                udtf.getFunction().getRowType(getTypeFactory(), arg));

        pushNode(functionScan);

        return this;
    }

    public FederateRelBuilder projectNodes(RexNode... nodes) {
        return (FederateRelBuilder)super.project(nodes);
    }

    public FederateRelBuilder pushNode(RelNode node) {
        return (FederateRelBuilder)super.push(node);

    }

    /**
     * Same as scanSearchWithPath with an empty aggregation path.
     */
    public FederateRelBuilder scanSearch(SearchRequest request, DeweyPath requestId, List<RelNode> inputs, String schemaAlias) {
        return scanSearchWithPath(request, requestId, inputs, schemaAlias, List.of());
    }

    public FederateRelBuilder scanSearchWithPath(SearchRequest request, DeweyPath requestId, List<RelNode> inputs, String schemaAlias, List<String> aggregationPath) {
        SearchRequestRexNode q = getFederateRexBuilder().createSearchNode(request, requestId, aggregationPath);

        return scanTableFunction(SearchRequestTable.class, inputs, q, schemaAlias);
    }

    private SqlUserDefinedTableFunction findTableFunction(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator : operatorList) {
            // Each operator is cast, relying on the lookup above returning only user-defined table
            // functions; the class must match exactly, not as a subtype.
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;

            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }

        return null;
    }

    @Override
    public RelBuilder filter(Iterable<? extends RexNode> predicates) {

        SpecialPermission.check();

        // The inherited filter runs with this code's own permissions rather than its callers';
        // SpecialPermission.check first requires callers to hold Elasticsearch's special
        // permission.
        return AccessController.doPrivileged((PrivilegedAction<RelBuilder>) () ->
                super.filter(predicates)
        );
    }

    public RelNode wrapNode(RelNode relNode) {
        return NodeWrapper.wrap(relNode);
    }

    public FederateRelBuilder joinWithAlgo(JoinRelType joinRelType, RexNode rexNode, JoinQueryBuilder.AlgoType algo) {
        // The join goes through the FactoryContext join factory, so the node pushed on the stack
        // is an AlgoJoin, and peek can cast it to set its algorithm.
        super.join(joinRelType, rexNode);
        AlgoJoin join = (AlgoJoin)peek();
        join.setAlgoType(algo);
        return this;
    }

    public FederateRelBuilder pushDeweyJoin(DeweyPath joinDeweyPath) {
        return pushNode(JoinPositionRel.create(cluster, joinDeweyPath));
    }

    /**
     * These overrides send the inherited entry points to the typed methods, which call super, so
     * there is no recursion.
     */
    @Override
    public RelBuilder project(RexNode[] tmpNodes) {
        return projectNodes(tmpNodes);
    }

    @Override
    public RelBuilder push(RelNode relNode) {
        return pushNode(relNode);
    }

    @Override
    public RexBuilder getRexBuilder() {
        return getFederateRexBuilder();
    }
}
