/*
 * A Calcite table function scan that reads an Elasticsearch table as a leaf of a join plan. It
 * carries the properties the join planner needs: the distribution, a physical data signature, the
 * id field encoding and the key offsets. The wrapped call has one operand, a RexSearchRequest,
 * which holds the search request. Calcite copies go through copyWith, which keeps the table and
 * all of these properties so they survive planner rewrites. toPhysicalFields matches each row-type
 * field to a table projection by alias or name.
 */
package io.siren.federate.core.planner.engine.plan;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.Project;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.engine.logical.LogicalDataSignature;
import io.siren.federate.core.planner.engine.rel.Distribution;
import io.siren.federate.core.planner.engine.rel.RexSearchRequest;
import io.siren.federate.core.planner.engine.schema.elastic.ElasticsearchTable;
import io.siren.federate.core.planner.engine.tree.SearchRequest;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.physical.ProjectedPhysicalField;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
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

public class JoinTableScan extends TableFunctionScan implements JoinPlanNode {

    /**
     * How rows are distributed, as given by the creator; it is stored and returned without change.
     */
    private final Distribution distribution;

    /**
     * Null when the scan was built without a logical signature, which is why the getter wraps it
     * in an Optional.
     */
    private final PhysicalDataSignature physicalDataSignature;
    private final FieldSettings.IdFieldEncoding idFieldEncoding;

    private final ElasticsearchTable elasticsearchTable;
    /**
     * The same array reference is passed on by copyWith and returned by the getter, so a change
     * through one scan shows in its copies.
     */
    private final int[] keyOffsets;


    private JoinTableScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
                          Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable,
                          Distribution distribution,
                          PhysicalDataSignature physicalDataSignature,
                          FieldSettings.IdFieldEncoding idFieldEncoding,
                          int[] keyOffsets) {
        // Column mappings always go to the superclass as null, so any mappings handed to copy are
        // not kept.
        super(cluster, traitSet, inputs, rexCall, elementType, rowType, null);
        this.elasticsearchTable = elasticsearchTable;
        this.distribution = distribution;
        this.physicalDataSignature = physicalDataSignature;
        this.idFieldEncoding = idFieldEncoding;
        this.keyOffsets = keyOffsets;
    }

    /**
     * Derives the physical signature from the logical one and the algorithm type. A null logical
     * signature leaves the physical signature null.
     */
    public JoinTableScan(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall,
                         Type elementType, RelDataType rowType, ElasticsearchTable elasticsearchTable,
                         Distribution distribution,
                         LogicalDataSignature logicalDataSignature,
                         JoinQueryBuilder.AlgoType algoType,
                         FieldSettings.IdFieldEncoding idFieldEncoding,
                         int[] keyOffsets) {
        this(cluster, traitSet, inputs, rexCall, elementType, rowType, elasticsearchTable,
                distribution, logicalDataSignature == null ? null : PhysicalDataSignature.create(logicalDataSignature, algoType),
                idFieldEncoding, keyOffsets);
    }

    /**
     * Builds a new scan on the same cluster with the given traits, inputs, call and types. It
     * keeps the table, distribution, signature, encoding and key offsets, and ignores
     * columnMappings.
     */
    public JoinTableScan copyWith(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType,
                                  RelDataType rowType, Set<RelColumnMapping> columnMappings) {

        return new JoinTableScan(getCluster(), traitSet, inputs, rexCall, elementType, rowType,
                elasticsearchTable, distribution, physicalDataSignature, idFieldEncoding, keyOffsets);
    }


    public ElasticsearchTable getElasticsearchTable() {
        return elasticsearchTable;
    }

    /**
     * The call must be a RexCall with exactly one operand, checked only when assertions are
     * enabled. That operand must be a RexSearchRequest, or an IllegalArgumentException is thrown.
     */
    public RexSearchRequest getRexSearchRequest() {
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;
        RexNode rexNode = operands.get(0);
        if (rexNode instanceof RexSearchRequest) {
            return (RexSearchRequest) rexNode;
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }

    /**
     * Makes the same checks as getRexSearchRequest, then unwraps the search request inside it.
     */
    public SearchRequest getSearchRequest() {
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;
        RexNode rexNode = operands.get(0);
        if (rexNode instanceof RexSearchRequest) {
            RexSearchRequest rexSearchRequest = (RexSearchRequest) rexNode;
            return rexSearchRequest.getSearchRequest();
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }

    public Distribution getDistribution() {
        return distribution;
    }

    @Override
    public void accept(JoinPlanVisitor planVisitor) {
        // Double dispatch, so the visitor runs its overload for this scan type.
        planVisitor.visit(this);
    }

    @Override
    public Optional<PhysicalDataSignature> getPhysicalDataSignature() {
        return Optional.ofNullable(physicalDataSignature);
    }

    public FieldSettings.IdFieldEncoding getIdFieldEncoding() {
        return idFieldEncoding;
    }

    public int[] getKeyOffsets() {
        return keyOffsets;
    }

    @Override
    public PhysicalField[] toPhysicalFields() {
        // A ProjectField with an alias is keyed by the alias, and every other projection by its
        // name. A projection named user.id with alias uid is keyed uid. Collectors.toMap throws
        // IllegalStateException if two projections end up with the same key.
        Map<String, Project> projects = getElasticsearchTable().getProjects().stream()
                .collect(Collectors.toMap(project -> {
                    if (project instanceof ProjectField) {
                        return ((ProjectField) project).getAlias().orElse(project.getName());
                    } else {
                        return project.getName();
                    }
                } , Function.identity()));

        // Keeps row-type order and pairs each field with the projection's real name, not its
        // alias, so row field uid becomes ProjectedPhysicalField(uid, "user.id").
        return getRowType().getFieldList().stream().map(field -> {
            Project project = projects.get(field.getName());
            if (project == null) {
                // This would be extremely problematic, it would mean that the calcite fieldList does not match the
                // physical fieldList from the table.
                throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
            }
            return new ProjectedPhysicalField(field, project.getName());
        }).toArray(PhysicalField[]::new);
    }

    /**
     * Raw types follow Calcite's signature. The call delegates to copyWith so that copies made by
     * Calcite keep the join-specific state.
     */
    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List list, RexNode rexCall, Type elementType,
                                  RelDataType rowType, Set columnMappings) {
        return copyWith(traitSet, list , rexCall, elementType, rowType, columnMappings);
    }

}
