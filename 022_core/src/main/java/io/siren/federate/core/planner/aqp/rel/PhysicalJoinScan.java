/*
 * A Calcite table function scan without inputs that carries, next to the table and distribution
 * held by PhysicalScanBase, a physical data signature, id field encodings keyed by integer and an
 * array of key offsets. The public constructor derives the signature from a logical signature, the
 * join algorithm and the target nodes of the distribution's routing. Copies keep the signature,
 * encodings and offsets unchanged, visitors reach it through accept, and getPhysicalDataSignature
 * always yields the stored signature.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;
import io.siren.federate.core.planner.aqp.schema.elastic.EsTable;
import io.siren.federate.core.planner.aqp.search.SearchDistribution;
import io.siren.federate.core.planner.physical.FieldSettings;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

public class PhysicalJoinScan extends PhysicalScanBase {
    private final PhysicalDataSignature physicalDataSignature;
    private final Map<Integer, FieldSettings.IdFieldEncoding> idFieldEncoding;
    /**
     * Stored and returned as the same array instance, so callers share it with the scan.
     */
    private final int[] keyOffsets;

    private PhysicalJoinScan(
        RelOptCluster cluster,
        RelTraitSet traitSet,
        RexCall rexCall,
        Type elementType,
        RelDataType rowType,
        EsTable elasticsearchTable,
        SearchDistribution distribution,
        PhysicalDataSignature physicalDataSignature,
        Map<Integer, FieldSettings.IdFieldEncoding> idFieldEncoding,
        int[] keyOffsets
    ) {
        super(cluster, traitSet, rexCall, elementType, rowType, elasticsearchTable, distribution);
        // All three must be non-null, which is why getPhysicalDataSignature can use Optional.of
        // rather than ofNullable.
        this.physicalDataSignature = Objects.requireNonNull(physicalDataSignature);
        this.idFieldEncoding = Objects.requireNonNull(idFieldEncoding);
        this.keyOffsets = Objects.requireNonNull(keyOffsets);
    }

    public PhysicalJoinScan(
        RelOptCluster cluster,
        RelTraitSet traitSet,
        RexCall rexCall,
        Type elementType,
        RelDataType rowType,
        EsTable elasticsearchTable,
        SearchDistribution distribution,
        LogicalDataSignature logicalDataSignature,
        JoinQueryBuilder.AlgoType algoType,
        Map<Integer, FieldSettings.IdFieldEncoding> idFieldEncoding,
        int[] keyOffsets
    ) {
        // The target nodes come from the distribution's routing, so the signature and its equality
        // depend on where the scan is routed; create throws for a logical signature that is
        // neither a table scan nor a join signature.
        this(
            cluster,
            traitSet,
            rexCall,
            elementType,
            rowType,
            elasticsearchTable,
            distribution,
            PhysicalDataSignature.create(logicalDataSignature, algoType, distribution.getRouting().getTargetNodes()),
            idFieldEncoding,
            keyOffsets
        );
    }

    /**
     * Returns a scan with new traits, call, element type and row type but the same cluster, table,
     * distribution and signature; the signature is not recomputed and columnMappings is ignored.
     */
    public PhysicalJoinScan copyWith(
        RelTraitSet traitSet,
        List<RelNode> inputs,
        RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        Set<RelColumnMapping> columnMappings
    ) {
        // The scan takes no inputs, so callers must pass an empty list.
        assert inputs.isEmpty();
        return new PhysicalJoinScan(
            getCluster(),
            traitSet,
            (RexCall) rexCall,
            elementType,
            rowType,
            elasticsearchTable,
            distribution,
            physicalDataSignature,
            idFieldEncoding,
            keyOffsets
        );
    }

    @Override
    public void accept(PhysicalRelVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Optional<PhysicalDataSignature> getPhysicalDataSignature() {
        return Optional.of(physicalDataSignature);
    }

    public Map<Integer, FieldSettings.IdFieldEncoding> getIdFieldEncoding() {
        return idFieldEncoding;
    }

    public int[] getKeyOffsets() {
        return keyOffsets;
    }

    @Override
    public TableFunctionScan copy(
        RelTraitSet traitSet,
        List<RelNode> inputs,
        RexNode rexCall,
        Type elementType,
        RelDataType rowType,
        Set<RelColumnMapping> columnMappings
    ) {
        // Calcite's copy delegates here so that every copy stays a PhysicalJoinScan with the same
        // signature.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
