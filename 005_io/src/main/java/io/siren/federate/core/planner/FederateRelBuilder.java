package io.siren.federate.core.planner;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.AlgorithmJoin;
import io.siren.federate.core.planner.rel.JoinPositionScan;
import io.siren.federate.core.planner.rel.SearchScan;
import io.siren.federate.core.planner.join.JoinPosition;
import io.siren.federate.core.planner.schema.SearchTableFunction;
import io.siren.federate.core.planner.rex.SearchRexBuilder;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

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
 * Elasticsearch specific rel builder
 */
public class FederateRelBuilder extends RelBuilder {
    public static final int DEFAULT_INPUT = 0;

    protected FederateRelBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
        // A FederateRelContext is passed as the RelBuilder context for every builder instance.
        super(new FederateRelContext(), cluster, reader);
    }

    public SearchRexBuilder getFederateRexBuilder() {
        // The cast holds when the cluster was created with a SearchRexBuilder, as FederatePlanner
        // does.
        return ((SearchRexBuilder) super.getRexBuilder());
    }

    /**
     * Create a scan for the specified operator, appends
     * it to the end of the stack and returns this builder.
     * Lookups for the operator in the schema in order to find overloads.
     */
    private FederateRelBuilder addTableFunctionScan(
            Class<? extends TableFunction> tableFunction,
            List<RelNode> inputs,
            RexNode q,
            String name
    ) {
        final List<SqlOperator> operatorList = new ArrayList<>();
        // The function is looked up as "<name>._doc" in the schema registered under name. For
        // example, the alias "a" resolves a._doc.
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(Arrays.asList(name, "_doc"), null, SqlParserPos.ZERO, null);
        ((CalciteCatalogReader) relOptSchema).lookupOperatorOverloads(
                myFuncIdentifier,
                SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
                SqlSyntax.FUNCTION,
                operatorList
        );
        // findUdtf returns null when no overload wraps the requested class.
        SqlUserDefinedTableFunction udtf = findUdtf(operatorList, tableFunction);
        RexNode rexCall = getFederateRexBuilder().makeCall(
                udtf,
                q
        );
        // The element and row types come from the function applied to the single argument q.
        final RelNode functionScan = SearchScan.createMerged(
                cluster,
                inputs,
                rexCall,
                udtf.getFunction().getElementType(Collections.singletonList(q)),
                udtf.getFunction().getRowType(getTypeFactory(), Collections.singletonList(q))
        );
        // The scan goes onto the stack and becomes the input of the next builder call.
        pushNode(functionScan);
        return this;
    }

    /**
     * @see RelBuilder#project(RexNode...)
     */
    public FederateRelBuilder projectNodes(RexNode... nodes) {
        return (FederateRelBuilder) super.project(nodes);
    }

    /**
     * Pushes a node  onto the stack.
     *
     * @see RelBuilder#push(RelNode)
     */
    public FederateRelBuilder pushNode(RelNode node) {
        return (FederateRelBuilder) super.push(node);
    }

    /**
     * Push an Elasticsearch scan
     */
    public FederateRelBuilder scanIndex(SearchRequest request, JoinPosition requestId, List<RelNode> inputs, String schemaAlias) {
        final SearchRexNode q = getFederateRexBuilder().makeSearchRequest(request, requestId);
        return addTableFunctionScan(SearchTableFunction.class, inputs, q, schemaAlias);
    }

    /**
     * Find the correct {@link SqlUserDefinedTableFunction} wrapping the underlying search operator.
     */
    private SqlUserDefinedTableFunction findUdtf(List<SqlOperator> operatorList, Class<? extends TableFunction> functionClass) {
        for (SqlOperator operator : operatorList) {
            // Every overload found by the table-function lookup is expected to be a
            // SqlUserDefinedTableFunction. The first one whose function class matches exactly is
            // returned, and subclasses do not match.
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) operator;
            if (udtf.getFunction().getClass().equals(functionClass)) {
                return udtf;
            }
        }
        return null;
    }

    @Override
    public RelBuilder filter(Iterable<? extends RexNode> predicates) {
        // Callers must hold SpecialPermission before filter runs with this code's own permissions
        // under doPrivileged.
        SpecialPermission.check();
        return AccessController.doPrivileged(
            (PrivilegedAction<RelBuilder>) () -> super.filter(predicates)
        );
    }

    /**
     * Wraps the node into a {@link ZeroCostSingleRel}
     */
    public RelNode applyRewrites(RelNode relNode) {
        return ZeroCostSingleRel.create(relNode);
    }

    /**
     * Create a join between the top inputs and set its algorithm type.
     *
     * <p>Expects an {@link AlgorithmJoin} on top of the stack.</p>
     *
     * @param joinType      Join type
     * @param condition     Join condition
     * @param algoType      Join algorithm type
     * @return the relational builder
     */
    public FederateRelBuilder joinWithAlgo(
            JoinRelType joinType,
            RexNode condition,
            JoinQueryBuilder.AlgoType algoType
    ) {
        super.join(joinType, condition);
        // The join created by super.join must be an AlgorithmJoin on top of the stack, or the cast
        // throws ClassCastException.
        final AlgorithmJoin join = (AlgorithmJoin) peek();
        join.setAlgoType(algoType);
        return this;
    }

    /**
     * Create a JoinPositionScan
     *
     * @param joinPosition  Join position
     * @return the relational builder
     */
    public FederateRelBuilder pushJoin(JoinPosition joinPosition) {
        return pushNode(JoinPositionScan.create(cluster, joinPosition));
    }

    @Override
    public RelBuilder project(RexNode[] nodes) {
        // These overrides route the base RelBuilder API through the Federate variants, so both
        // entry points behave the same.
        return projectNodes(nodes);
    }

    @Override
    public RelBuilder push(final RelNode node) {
        return pushNode(node);
    }

    @Override
    public RexBuilder getRexBuilder() {
        // This returns the same instance as getFederateRexBuilder.
        return getFederateRexBuilder();
    }

}
