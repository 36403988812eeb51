package io.siren.federate.core.planner;

import com.google.common.collect.Lists;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.convert.LogicalToEsConverter;
import io.siren.federate.core.planner.rel.EmptyJoin;
import io.siren.federate.core.planner.rel.SirenJoin;
import io.siren.federate.core.planner.rel.SirenTableScan;
import io.siren.federate.core.planner.rex.EsRexBuilder;
import io.siren.federate.core.planner.rex.SearchRequestRexNode;
import io.siren.federate.core.planner.schema.IndicesTableFunction;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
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

/**
 * A RelBuilder that produces Siren table scans and joins. Its overrides return EsRelBuilder, and
 * they run filter inside a privileged block.
 */
public class EsRelBuilder extends RelBuilder {

    public static final int DEFAULT_ORDINAL = 0;

    protected EsRelBuilder(RelOptCluster cluster, CalciteCatalogReader reader) {
        super(new EsRelBuilderContext(), cluster, reader);
    }

    public EsRexBuilder getEsRexBuilder() {
        return (EsRexBuilder) super.getRexBuilder();
    }

    /**
     * Adds a scan of the given table function into the builder.
     */
    private EsRelBuilder addTableFunction(
        Class<? extends TableFunction> function,
        List<RelNode> inputs,
        RexNode argument,
        String... tableNames) {

        final List<SqlOperator> operatorList = new ArrayList<>();
        // The table names form a qualified identifier that is resolved against the catalog as
        // user-defined table function overloads.
        SqlIdentifier myFuncIdentifier = new SqlIdentifier(Lists.newArrayList(tableNames), null, SqlParserPos.ZERO, null);
        ((CalciteCatalogReader) relOptSchema).lookupOperatorOverloads(myFuncIdentifier, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION, SqlSyntax.FUNCTION, operatorList);

        // Among the overloads, only the one whose function class equals the requested class is
        // used.
        final SqlUserDefinedTableFunction udtf = findUdtf(operatorList, function);
        if (udtf == null) {
            throw new IllegalArgumentException(
                "No table function of class " + function.getName() + " found for table " + String.join(".", tableNames));
        }

        RexNode rexCall = getEsRexBuilder().makeCall(
            udtf,
            argument);

        // The element and row types are computed from the single argument given to the call.
        RelNode scan =
            SirenTableScan.create(
                cluster,
                inputs,
                rexCall,
                udtf.getFunction().getElementType(Collections.singletonList(argument)),
                udtf.getFunction().getRowType(getTypeFactory(), Collections.singletonList(argument)));
        push(scan);

        return this;
    }

    /**
     * Projects the fields given in parameter.
     */
    public EsRelBuilder projectNodes(RexNode... nodes) {
        return (EsRelBuilder) super.project(nodes);
    }

    /**
     * Pushes the given {@link RelNode} into the builder.
     */
    public EsRelBuilder pushNode(RelNode node) {
        return (EsRelBuilder) super.push(node);
    }

    /**
     * Creates a {@code INDICES} table for the provided {@code searchRequest}.
     *
     * @param searchRequest request used for this table.
     * @param tableNames    names of the indices to scan.
     */
    public EsRelBuilder scanIndices(final SearchRequest searchRequest, String... tableNames) {
        // Each call gets a random id, so no two scans share a cached request. Use
        // scanIndicesWithId to share one.
        return scanIndicesWithId(searchRequest, UUID.randomUUID(), Collections.emptyList(), tableNames);
    }

    /**
     * Creates a {@code INDICES} table for the provided {@code searchRequest}.
     *
     * @param searchRequest request used for this table.
     * @param inputs        input relations of the scan.
     * @param tableNames    names of the indices to scan.
     */
    public EsRelBuilder scanIndicesWithInputs(
        final SearchRequest searchRequest,
        List<RelNode> inputs,
        String... tableNames) {
        return scanIndicesWithId(searchRequest, UUID.randomUUID(), inputs, tableNames);
    }

    /**
     * Creates a {@code INDICES} table for the provided {@code searchRequest}.
     *
     * @param searchRequest request used for this table.
     * @param id            request id used to cache the request to be reused by sources.
     * @param tableNames    names of the indices to scan.
     */
    public EsRelBuilder scanIndicesWithId(
        final SearchRequest searchRequest,
        UUID id,
        List<RelNode> inputs,
        final String... tableNames) {

        final SearchRequestRexNode searchRequestCall =
            getEsRexBuilder().makeSearchRequestCall(searchRequest, id);

        return addTableFunction(
            IndicesTableFunction.class,
            inputs,
            searchRequestCall,
            tableNames);
    }

    /**
     * Find the {@link SqlUserDefinedTableFunction} in the queried operators.
     */
    private SqlUserDefinedTableFunction findUdtf(
        List<SqlOperator> operatorList,
        Class<? extends TableFunction> myFuncClass) {
        // Every operator is cast to SqlUserDefinedTableFunction. The first exact class match is
        // returned, and subclasses do not match. Null is returned when nothing matches.
        for (SqlOperator op : operatorList) {
            SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) op;
            if (udtf.getFunction().getClass().equals(myFuncClass)) {
                return udtf;
            }
        }

        // UDTF not found
        return null;
    }

    @Override
    public RelBuilder filter(Iterable<? extends RexNode> predicates) {
        // Elasticsearch requires the SpecialPermission check before the privileged call to the
        // parent filter.
        SpecialPermission.check();
        return AccessController.doPrivileged(
            (PrivilegedAction<RelBuilder>)
                () -> {
                    return super.filter(predicates);
                });
    }

    /**
     * Convert a logical clause into an unoptimized physical clause.
     *
     * @param relNode the logical clause.
     * @return an unoptimized physical clause.
     */
    public RelNode convertToEs(RelNode relNode) {
        return LogicalToEsConverter.convert(relNode);
    }

    /**
     * Joins the two top relations and sets the join algorithm.
     */
    public EsRelBuilder addJoin(
        JoinRelType joinType, RexNode condition, JoinQueryBuilder.AlgoType algoType) {
        super.join(joinType, condition);
        // The relation just pushed by join is cast to SirenJoin. The algorithm is set on it after
        // creation.
        SirenJoin join = (SirenJoin) peek();
        join.setAlgoType(algoType);
        return this;
    }

    /**
     * Add a node containing referenced field and source identifier.
     */
    public EsRelBuilder addSearchSource(UUID searchRequestId, List<RexNode> fields) {
        return pushNode(EmptyJoin.create(cluster, searchRequestId, fields));
    }

    /**
     * These overrides route the generic RelBuilder entry points through the Es variants, so
     * callers holding a RelBuilder get the same nodes.
     */
    @Override
    public RelBuilder project(RexNode[] nodes) {
        return projectNodes(nodes);
    }

    @Override
    public RelBuilder push(RelNode node) {
        return pushNode(node);
    }

    @Override
    public RexBuilder getRexBuilder() {
        return getEsRexBuilder();
    }
}
