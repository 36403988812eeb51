/*
 * Defines the planner's scan node, which stands for a search request sent to Elasticsearch,
 * together with the signature that identifies its output. The node's call has a single
 * SearchRexNode operand holding the expression tree, the preference and the runtime mappings. Its
 * operator wraps an ElasticsearchTableFunction, which gives the target table. getSignature
 * combines the projected columns, the runtime mappings and a fingerprint built from the normalized
 * query, the preference, the concrete indexes and the table version. Copies go through copyWith,
 * which checks the NONE convention, and acceptVisitor visits the inputs between enter and leave.
 */
package io.siren.federate.core.planner.sql.logical;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.rel.SearchRexNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTableFunction;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Relational expression representing a request being sent to ElasticSearch.
 *
 */
public class LogicalTableFunctionScan extends TableFunctionScan implements PlanNode {

    /**
     * Private, so nodes are built only through create, createWithInputFields or copyWith.
     */
    private LogicalTableFunctionScan(RelOptCluster cluster,
                                     RelTraitSet traitSet,
                                     List<RelNode> inputs,
                                     RexNode rexCall,
                                     Type elementType,
                                     RelDataType rowType,
                                     Set<RelColumnMapping> columnMappings) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Creates a LogicalTableFunctionScan.
     * @param cluster cluster that this relational expression belongs to
     * @param inputs0 0 or more relational inputs
     * @param rexCall function invocation expression
     * @param elementType element type of the collection that will implement this table
     * @param rowType row type for normal projections; when this relation is
     *               projected, it's getRowType() must return this type
     */
    public static LogicalTableFunctionScan create(RelOptCluster cluster,
                               List<RelNode> inputs0,
                               RexNode rexCall,
                               Type elementType,
                               RelDataType rowType)  {
        final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
        // No column mappings are passed, so none are recorded between inputs and output.
        return new LogicalTableFunctionScan(cluster, traitSet, inputs0, rexCall, elementType, rowType, null);
    }

    /**
     * The resulting row type is derived from the input row type and the one declared in the virtual table.
     */
    public static LogicalTableFunctionScan createWithInputFields(RelOptCluster cluster,
                                                                 List<RelNode> inputs0,
                                                                 RexNode rexCall,
                                                                 Type elementType,
                                                                 RelDataType rowType) {
        final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
        // The virtual table's fields come first, with their declared types; input fields are
        // appended after them.
        final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
        for (RelDataTypeField field: rowType.getFieldList()) {
            builder.add(field.getName(), field.getType());
        }
        for (RelNode projectNode: inputs0) {
            for (RelDataTypeField field: projectNode.getRowType().getFieldList()) {
                // Reserved fields and names already present are skipped, so on a name clash the
                // table's type wins. Example: table fields a and b with input fields b and c give
                // a, b, c, where b keeps the table's type.
                if (!ElasticsearchTable.isReservedField(field.getName()) && !builder.nameExists(field.getName())) {
                    builder.add(field.getName(), field.getType());
                }
            }
        }
        return new LogicalTableFunctionScan(cluster, traitSet, inputs0, rexCall, elementType, builder.build(), null);
    }

    public LogicalTableFunctionScan copyWith(RelTraitSet traitSet,
                                       List<RelNode> inputs0,
                                       RexNode rexCall,
                                       Type elementType,
                                       RelDataType rowType,
                                       Set<RelColumnMapping> columnMappings) {
        // This check runs only when assertions are enabled.
        assert traitSet.containsIfApplicable(Convention.NONE);
        return new LogicalTableFunctionScan(
                getCluster(),
                traitSet,
                inputs0,
                rexCall,
                elementType,
                rowType,
                columnMappings);
    }


    @Override
    public PlanSignature getSignature() {
        final String[] projectedFields = getRowType().getFieldNames()
                .toArray(new String[0]);

        // The expression tree is normalized first, so trees the normalizer reduces to the same
        // form give equal query builders and therefore equal fingerprints.
        final TreeNode expressionTreeNode = ExpressionNormalizer.normalize(
                getRexSearchRequest().getExpressionTree(),
                ExpressionNormalizer.NormalizationMode.FILTERING);
        final TableFunctionFingerprint indexFingerprint = new TableFunctionFingerprint(
                ExpressionNormalizer.toQueryBuilder(expressionTreeNode),
                getRexSearchRequest().getPreference(),
                getIndexTable());

        // The fingerprint includes the table version, so a change of version yields a different
        // signature for the same query and columns.
        return new TableFunctionSignature(
                projectedFields,
                indexFingerprint,
                getRexSearchRequest().getRuntimeMappings());
    }


    public SearchRexNode getRexSearchRequest()  {
        // The call is expected to carry exactly one operand; the size check runs only with
        // assertions enabled, and otherwise the first operand is used.
        final List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;
        final RexNode rexNode = operands.get(0);

        if (rexNode instanceof SearchRexNode) {
            return (SearchRexNode) rexNode;
        }
        // Any other operand type is rejected rather than cast.
        throw new IllegalArgumentException(
                "Got unexpected RexNode: " + rexNode
        );
    }

    public ElasticsearchTable getIndexTable() {
        final RexCall call = (RexCall) getCall();
        // The operator must be a user-defined table function; anything else fails on this cast.
        final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) call.getOperator();
        // is that really useful to have TableFunction<T> in udtf?
        if (! (udtf.getFunction() instanceof ElasticsearchTableFunction)) {
            // Only Elasticsearch-backed table functions expose a table, so any other function is
            // refused.
            throw new UnsupportedOperationException();
        }
        final ElasticsearchTableFunction tableFunction = (ElasticsearchTableFunction) udtf.getFunction();
        return tableFunction.getTable();
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Reports a tiny cost, so a cost-based planner rates scans as cheap.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelNode accept(RelShuttle shuttle) {
        // Dispatches to the shuttle's TableFunctionScan overload, so shuttles see this node as a
        // table function scan.
        return shuttle.visit(this);
    }

    @Override
    public void acceptVisitor(PlanVisitor visitor) {
        visitor.enter(this);
        // Every input must implement PlanNode; inputs are visited in order between enter and
        // leave.
        this.getInputs().forEach(relNode -> ((PlanNode) relNode).acceptVisitor(visitor));
        visitor.leave(this);
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet,
                                  List<RelNode> inputs0,
                                  RexNode rexCall,
                                  Type elementType,
                                  RelDataType rowType,
                                  Set<RelColumnMapping> columnMappings) {
        // Delegates so that copies keep this class and go through the convention check.
        return copyWith(traitSet, inputs0, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Captures what decides the scan's result: the query, the search preference, the concrete
     * index names and the table version. Both constructors and writeTo must keep the same field
     * order.
     */
    private static final class TableFunctionFingerprint implements Writeable {
        private final QueryBuilder queryBuilder;
        private final String preference;
        private final String[] indexNames;
        private final long rowCount; // version of the table

        TableFunctionFingerprint(QueryBuilder queryBuilder, String preference, ElasticsearchTable table) {
            this.queryBuilder = queryBuilder;
            this.preference = preference;
            // Index names are the resolved concrete indexes, in the order the table returns them;
            // equals compares the arrays in that order.
            this.indexNames = table.getConcreteIndexes();
            this.rowCount = table.getVersion();
        }

        TableFunctionFingerprint(StreamInput in) throws IOException {
            // Query and preference are optional on the stream, so either may be null; equals and
            // hashCode handle null through Objects.
            this.queryBuilder = in.readOptionalNamedWriteable(QueryBuilder.class);
            this.preference = in.readOptionalString();
            this.indexNames = in.readStringArray();
            this.rowCount = in.readLong();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof TableFunctionFingerprint)) return false;
            final TableFunctionFingerprint that = (TableFunctionFingerprint) other;
            return  Objects.equals(queryBuilder, that.queryBuilder) &&
                    Objects.equals(preference, that.preference) &&
                    Arrays.equals(indexNames, that.indexNames) &&
                    Objects.equals(rowCount, that.rowCount);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode is used so that index arrays with equal contents hash alike,
            // matching Arrays.equals in equals.
            return Objects.hash(queryBuilder, preference, Arrays.hashCode(indexNames), rowCount);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeOptionalNamedWriteable(queryBuilder);
            out.writeOptionalString(preference);
            out.writeStringArray(indexNames);
            out.writeLong(rowCount);
        }
    }
    /**
     * Identifies a scan by its sorted projected columns, its fingerprint and its runtime mappings.
     */
    public static final class TableFunctionSignature extends PlanSignature {
        public static final String TABLE_FUNCTION_SIGNATURE_NAME = "logical_table_function_scan_signature";

        private final TableFunctionFingerprint fingerprint;
        private final Map<String, Object> runtimeMappings;

        public TableFunctionSignature(String[] columns,
                                      TableFunctionFingerprint indexFingerprint,
                                      Map<String, Object> runtimeMappings) {
            super(columns);
            this.fingerprint = indexFingerprint;
            this.runtimeMappings = runtimeMappings;
        }

        public TableFunctionSignature(StreamInput in) throws IOException {
            super(in);
            this.fingerprint = new TableFunctionFingerprint(in);
            // Read order matches writeTo: the parent's columns, then the fingerprint, then the
            // runtime mappings.
            this.runtimeMappings = in.readGenericMap();
        }

        public TableFunctionFingerprint getFingerprint() {
            return fingerprint;
        }

        @Override
        public boolean equals(Object other) {
            // The parent check compares writeable names and columns before the fingerprint and
            // mappings are compared.
            return super.equals(other) && other instanceof TableFunctionSignature &&
                    Objects.equals(this.fingerprint, ((TableFunctionSignature) other).fingerprint) &&
                    Objects.equals(this.runtimeMappings, ((TableFunctionSignature) other).runtimeMappings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), this.fingerprint, this.runtimeMappings);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            fingerprint.writeTo(out);
            out.writeGenericMap(runtimeMappings);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            super.toXContent(builder, params);

            // Only hash codes of the fingerprint and the runtime mappings are rendered, not their
            // contents, so matching output here does not prove the signatures are equal.
            builder.field("index_fingerprint", Objects.hashCode(fingerprint));
            builder.field("runtime_mappings", Objects.hashCode(runtimeMappings));
            return builder;
        }

        @Override
        public String getWriteableName() {
            return TABLE_FUNCTION_SIGNATURE_NAME;
        }
    }
}
