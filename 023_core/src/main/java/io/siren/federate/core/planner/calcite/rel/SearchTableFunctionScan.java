/*
 * Represents, as a Calcite table function scan, a search over the indices of a SearchTableSpec;
 * the call's single operand is a SearchRexNode describing the search request. The factory methods
 * build it in Convention.NONE, either with the given row type or with non-internal input columns
 * appended. toSignature condenses the scan into a TableFunctionSignature: the projected column
 * names, an IndexFingerprint, and the runtime mappings. The fingerprint holds the filtering query
 * built from the request's expression tree, the preference, the index names and the table version.
 * Signatures compare and hash by these values and can be written to and read back from an
 * Elasticsearch stream in the same field order.
 */
package io.siren.federate.core.planner.calcite.rel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.core.planner.calcite.expression.ExpressionTreeUtils;
import io.siren.federate.core.planner.calcite.expression.TreeNode;
import io.siren.federate.core.planner.rex.SearchRexNode;
import io.siren.federate.core.planner.calcite.schema.table.SearchTableSpec;
import io.siren.federate.core.planner.calcite.schema.table.TableFunctionDefinition;

public class SearchTableFunctionScan extends TableFunctionScan implements PlanNode {
    private SearchTableFunctionScan(
            final RelOptCluster cluster,
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings
    ) {
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    public static SearchTableFunctionScan create(
            final RelOptCluster cluster,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType
    ) {
        final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
        // No column mappings are passed, and the row type is used exactly as given.
        return new SearchTableFunctionScan(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
    }

    /**
     * Columns returned by the TVF include the columns of the given row type as well as the
     * non-internal columns of the inputs that are not already present.
     */
    public static SearchTableFunctionScan createWithInputFields(
            final RelOptCluster cluster,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType
    ) {
        final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
        final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory().builder();
        // Fields of the given row type come first and in their order, then each input's fields in
        // input order.
        for (final RelDataTypeField field : rowType.getFieldList()) {
            builder.add(field.getName(), field.getType());
        }

        for (final RelNode projectNode : inputs) {
            for (RelDataTypeField field : projectNode.getRowType().getFieldList()) {
                // Only names are compared, so an input field whose name already exists is dropped
                // even if its type differs; with row type [id, name] and one input [name, score]
                // the result is [id, name, score].
                if (!SearchTableSpec.isInternalField(field.getName()) && !builder.nameExists(field.getName())) {
                    builder.add(field.getName(), field.getType());
                }
            }
        }

        return new SearchTableFunctionScan(cluster, traitSet, inputs, rexCall, elementType, builder.build(), null);
    }

    public SearchTableFunctionScan copyWithTraits(
            final RelTraitSet traitSet,
            final List<RelNode> inputs,
            final RexNode rexCall,
            final Type elementType,
            final RelDataType rowType,
            final Set<RelColumnMapping> columnMappings
    ) {
        // Copies must stay in the logical convention; the check runs only with assertions enabled.
        assert traitSet.containsIfApplicable(Convention.NONE);
        return new SearchTableFunctionScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    @Override
    public ScanSignature toSignature() {
        // The row type's column names, in order, form the column part of the signature.
        final String[] projectedFields = getRowType().getFieldNames().toArray(new String[] {});
        // The request's expression tree is rebuilt in filtering mode and converted to a query
        // builder, so scans whose trees yield equal filtering queries get equal fingerprints.
        final TreeNode expressionTreeNode = ExpressionTreeUtils.buildExpressionTree(
            getSearchRequest().getExpressionTree(),
            ExpressionTreeUtils.ExpressionMode.FILTERING
        );
        final IndexFingerprint indexFingerprint = new IndexFingerprint(
            ExpressionTreeUtils.toQueryBuilder(expressionTreeNode),
            getSearchRequest().getPreference(),
            getTableSpec()
        );
        return new TableFunctionSignature(projectedFields, indexFingerprint, getSearchRequest().getRuntimeMappings());
    }

    /**
     * Returns the search request node that is the single operand of the table function call
     */
    public SearchRexNode getSearchRequest() {
        final List<RexNode> operands = ((RexCall) getCall()).getOperands();
        // The call must have exactly one operand; with assertions disabled only the first operand
        // is looked at.
        assert (operands.size() == 1);
        final RexNode rexNode = operands.get(0);
        if (rexNode instanceof SearchRexNode rexSearchRequest) {
            return rexSearchRequest;
        }
        // Any other operand type is rejected instead of being cast.
        throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
    }

    public SearchTableSpec getTableSpec() {
        final RexCall call = (RexCall) getCall();
        // The call's operator must be a user-defined table function, or this cast fails before the
        // definition check below.
        final SqlUserDefinedTableFunction udtf = (SqlUserDefinedTableFunction) call.getOperator();
        if (!(udtf.getFunction() instanceof TableFunctionDefinition)) {
            throw new UnsupportedOperationException();
        }
        final TableFunctionDefinition tableFunction = (TableFunctionDefinition) udtf.getFunction();
        return tableFunction.getTableSpec();
    }

    @Override
    public RelOptCost computeSelfCost(final RelOptPlanner planner, final RelMetadataQuery mq) {
        // The cost is the factory's tiny cost and does not depend on this node's inputs or row
        // count.
        return planner.getCostFactory().makeTinyCost();
    }

    @Override
    public RelNode accept(final RelShuttle shuttle) {
        return shuttle.visit(this);
    }

    @Override
    public void acceptVisitor(PlanNodeVisitor visitor) {
        visitor.preVisit(this);
        // Inputs are walked in order between the pre- and post-visit hooks; each input must be a
        // PlanNode or the cast fails.
        getInputs().forEach(relNode -> ((PlanNode) relNode).acceptVisitor(visitor));
        visitor.postVisit(this);
    }

    @Override
    public TableFunctionScan copy(
        final RelTraitSet traitSet,
        final List inputs,
        final RexNode rexCall,
        final Type elementType,
        final RelDataType rowType,
        final Set columnMappings
    ) {
        // Calcite's copy is routed through copyWithTraits, so the convention assertion also covers
        // copies made by the planner.
        return copyWithTraits(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }

    /**
     * Captures what data a scan reads: filter query, preference, index names and table version,
     * compared by value so two scans can be matched.
     */
    private static final class IndexFingerprint implements Writeable {
        private final QueryBuilder query;
        private final String preference;
        private final String[] indexNames;
        private final long tableVersion;

        IndexFingerprint(QueryBuilder queryBuilder, String preference, SearchTableSpec table) {
            this.query = queryBuilder;
            this.preference = preference;
            this.indexNames = table.getIndexNames();
            this.tableVersion = table.getTableVersion();
        }

        IndexFingerprint(StreamInput in) throws IOException {
            // Reads fields in the order writeTo writes them; the query and the preference may be
            // absent.
            query = in.readOptionalNamedWriteable(QueryBuilder.class);
            preference = in.readOptionalString();
            indexNames = in.readStringArray();
            tableVersion = in.readLong();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof IndexFingerprint that) {
                // Index names are compared by content rather than array identity, and hashCode
                // uses Arrays.hashCode to agree with this.
                return Objects.equals(query, that.query)
                    && Objects.equals(preference, that.preference)
                    && Arrays.equals(indexNames, that.indexNames)
                    && Objects.equals(tableVersion, that.tableVersion);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                query,
                preference,
                Arrays.hashCode(indexNames),
                tableVersion
            );
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            // Any change to this order must be made in the stream constructor as well.
            out.writeOptionalNamedWriteable(query);
            out.writeOptionalString(preference);
            out.writeStringArray(indexNames);
            out.writeLong(tableVersion);
        }
    }

    public static final class TableFunctionSignature extends ScanSignature {
        public static final String NAME = "logical_table_function_scan_signature";

        private final IndexFingerprint fingerprint;
        private final Map<String, Object> runtimeMappings;

        public TableFunctionSignature(
                final String[] columns,
                final IndexFingerprint indexFingerprint,
                final Map<String, Object> runtimeMappings
        ) {
            super(columns);
            this.fingerprint = indexFingerprint;
            this.runtimeMappings = runtimeMappings;
        }

        public TableFunctionSignature(final StreamInput in) throws IOException {
            // Reads the base signature, then the fingerprint, then the runtime mappings, matching
            // the order in writeTo.
            super(in);
            fingerprint = new IndexFingerprint(in);
            runtimeMappings = in.readMap();
        }

        public IndexFingerprint getFingerprint() {
            return fingerprint;
        }

        @Override
        public boolean equals(final Object other) {
            // Equal only when the base signature matches and the other object is a
            // TableFunctionSignature with an equal fingerprint and equal runtime mappings; null
            // mappings equal only null mappings.
            return (super.equals(other)) && (other instanceof TableFunctionSignature that)
                && (Objects.equals(fingerprint, that.fingerprint)
                    && Objects.equals(runtimeMappings, that.runtimeMappings));
        }

        @Override
        public int hashCode() {
            // Combines the base hash with exactly the two fields equals compares.
            return Objects.hash(
                super.hashCode(),
                fingerprint,
                runtimeMappings
            );
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            super.writeTo(out);
            fingerprint.writeTo(out);
            out.writeGenericMap(runtimeMappings);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);

            // Only hashes of the fingerprint and of the runtime mappings are exposed
            builder.field("index_fingerprint", Objects.hashCode(fingerprint));
            // Objects.hashCode gives 0 for null, so a signature without runtime mappings reports 0
            // here.
            builder.field("runtime_mappings", Objects.hashCode(runtimeMappings));

            return builder;
        }

        @Override
        public String getWriteableName() {
            return NAME;
        }
    }
}
