/*
 * Represents a leaf scan over an index table as a Calcite table function scan with no inputs. Its
 * call holds a single SearchRexNode that carries the search expression tree. It keeps the table,
 * distribution, optional physical signature, id field encoding and key offsets, and carries all of
 * them unchanged into each copy Calcite requests. Physical fields are resolved by matching each
 * row type field name against the table's projections, by alias when one is present, so the row
 * type and the projection list must agree.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.PhysicalFieldAdapter;
import io.siren.federate.core.planner.elasticsearch.schema.IndexTable;
import io.siren.federate.core.planner.plan.logical.LogicalDataSignature;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.target.Distribution;
import io.siren.federate.core.planner.target.SearchRexNode;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

public class DistributedTableScan extends TableFunctionScan implements PhysicalNode {

    private final IndexTable table;
    private final Distribution distribution;
    private final PhysicalDataSignature physicalSignature;

    private final FieldSettings.IdFieldEncoding idFieldEncoding;
    /**
     * The same array instance is stored, passed on to copies and returned by getKeyOffsets.
     */
    private final int[] keyOffsets;

    private DistributedTableScan(
            RelOptCluster cluster, RelTraitSet traitSet,
            RexNode rexCall, Type elementType, RelDataType rowType,
            IndexTable elasticsearchTable, Distribution distribution,
            PhysicalDataSignature physicalDataSignature, FieldSettings.IdFieldEncoding idFieldEncoding,
            int[] keyOffsets) {
        // An empty input list and null column mappings make this node a leaf.
        super(cluster, traitSet, Collections.emptyList(), rexCall, elementType, rowType, null);
        this.table = elasticsearchTable;
        this.distribution = distribution;
        this.physicalSignature = physicalDataSignature;

        this.idFieldEncoding = idFieldEncoding;
        this.keyOffsets = keyOffsets;
    }

    public DistributedTableScan(
            RelOptCluster cluster, RelTraitSet traitSet,
            RexNode rexCall, Type elementType, RelDataType rowType,
            IndexTable elasticsearchTable, Distribution distribution,
            LogicalDataSignature logicalDataSignature, JoinQueryBuilder.AlgoType algoType,
            FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
        // A null logical signature gives a null physical signature, which getPhysicalSignature
        // reports as an empty Optional.
        this(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable,
                distribution, logicalDataSignature == null ? null : PhysicalDataSignature.of(logicalDataSignature, algoType),
                idFieldEncoding, keyOffsets);
    }

    public DistributedTableScan copyWithInputs(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType,
            RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Only leaf scans are supported. The new inputs and column mappings are not used, while
        // every scan-specific field is carried over from this instance.
        assert inputs.size() == 0;

        return new DistributedTableScan(
                getCluster(), traitSet, rexCall, elementType, rowType,
                table, distribution, physicalSignature, idFieldEncoding, keyOffsets
        );
    }

    public IndexTable getElasticsearchTable() {
        return table;
    }

    /**
     * Retrieves the search request expression node contained within the call
     */
    public SearchRexNode getRexSearchRequest() {
        // Expects the call to be a RexCall with exactly one operand; any operand other than a
        // SearchRexNode is rejected with IllegalArgumentException.
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;

        var rexNode = operands.get(0);
        if (rexNode instanceof SearchRexNode rexSearchRequest) {
            return rexSearchRequest;
        }
        throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
    }

    public ExpressionTree getExpressionTree() {
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;

        var rexNode = operands.get(0);
        // Same operand check as getRexSearchRequest, returning only the expression tree.
        if (rexNode instanceof SearchRexNode rexSearchRequest) {
            return rexSearchRequest.getExpressionTree();
        }
        throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
    }

    public Distribution getDistribution() {
        return distribution;
    }

    @Override
    public void accept(PhysicalVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Optional<PhysicalDataSignature> getPhysicalSignature() {
        return Optional.ofNullable(physicalSignature);
    }

    public FieldSettings.IdFieldEncoding getIdFieldEncoding() {
        return idFieldEncoding;
    }

    public int[] getKeyOffsets() {
        return keyOffsets;
    }

    @Override
    public PhysicalField[] getPhysicalFields() {
        // Keys each projection by its alias when it is an AliasedField with an alias, otherwise by
        // its name. For example, a projection named user_id with alias uid is keyed uid. Two
        // projections with the same key make Collectors.toMap throw IllegalStateException.
        var projects = getElasticsearchTable().getProjections().stream()
                .collect(Collectors.toMap(project -> {
                    if (project instanceof AliasedField projectField) {
                        return (String) projectField.getAlias().orElse(project.getName());
                    }
                    return project.getName();
                }, Function.identity()));

        var out = getRowType().getFieldList().stream()
                .map(field -> {
                    // With the example above, the row field uid yields an adapter carrying the
                    // underlying name user_id. A row field with no matching projection is
                    // rejected.
                    var project = projects.get(field.getName());
                    if (project == null) {
                        throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
                    }
                    return new PhysicalFieldAdapter(field, project.getName());
                })
                .toArray(PhysicalField[]::new);
        return out;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List inputs, RexNode rexCall, Type elementType, RelDataType rowType, Set columnMappings) {
        // Delegates so that the Calcite copy path also keeps the table, signature and other scan
        // fields.
        return copyWithInputs(
                traitSet, inputs, rexCall, elementType, rowType, columnMappings
        );
    }
}
