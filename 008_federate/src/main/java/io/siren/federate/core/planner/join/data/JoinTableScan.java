/*
 * Represents, as a Calcite table function scan with no inputs, a search on an Elasticsearch table
 * whose rows feed a join. The scan's call must carry exactly one operand, a SearchRexNode, from
 * which the search request and its expression tree are read. Alongside the Calcite state it keeps
 * the table, the partitioned distribution, an optional physical data signature, the id field
 * encoding and the key offsets. Copies made by the planner reuse all of these and replace only the
 * traits, call and types. physicalFields maps each output column back to the name of the table's
 * projected field.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.PlanSignature;
import io.siren.federate.core.planner.physical.FieldSettings;
import io.siren.federate.core.planner.physical.AliasedField;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.rel.PartitionedDistribution;
import io.siren.federate.core.planner.rel.SearchRexNode;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import java.lang.reflect.Type;
import java.util.Collections;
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

public class JoinTableScan extends TableFunctionScan implements FederateRel {

    private final ElasticsearchTable table;
    private final PartitionedDistribution distribution;
    /**
     * Null when the scan was built without a plan signature; physicalSignature then returns an
     * empty Optional.
     */
    private final PhysicalDataSignature dataSignature;
    private final FieldSettings.IdFieldEncoding idFieldEncoding;
    private final int[] keyOffsets;


    /**
     * Takes an already built physical signature, so copies reuse the same signature object instead
     * of rebuilding it.
     */
    private JoinTableScan(RelOptCluster cluster, RelTraitSet traits, RexNode rexCall, Type elementType, RelDataType rowType,
                          ElasticsearchTable table,
                          PartitionedDistribution distribution, PhysicalDataSignature dataSignature,
                          FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
        // No inputs and no column mappings are given to Calcite; the rows come from the search
        // request alone.
        super(cluster, traits, Collections.emptyList(), rexCall, elementType, rowType, null);
        this.table = table;
        this.distribution = distribution;
        this.dataSignature = dataSignature;
        this.idFieldEncoding = idFieldEncoding;
        this.keyOffsets = keyOffsets;
    }

    /**
     * Builds the physical signature from the plan signature, the join algorithm type and the node
     * ids of the distribution's partitioning. A null plan signature leaves the signature null, and
     * the distribution is then not read at all.
     */
    public JoinTableScan(RelOptCluster cluster, RelTraitSet traits, RexNode rexCall, Type elementType, RelDataType rowType,
                         ElasticsearchTable table,
                         PartitionedDistribution distribution, PlanSignature dataSignature,
                         JoinQueryBuilder.AlgoType algoType, FieldSettings.IdFieldEncoding idFieldEncoding, int[] keyOffsets) {
        this(cluster, traits, rexCall, elementType, rowType,
                table,
                distribution, dataSignature == null ? null :
                PhysicalDataSignature.createSignature(dataSignature, algoType, distribution.getPartitioning().getNodeIds()),
                idFieldEncoding, keyOffsets);
    }

    public JoinTableScan copyWith(RelTraitSet traitSet,
                                  List<RelNode> inputs,
                                  RexNode rexCall,
                                  Type elementType,
                                  RelDataType rowType,
                                  Set<RelColumnMapping> columnMappings) {
        // The scan is a leaf. Any inputs passed in would be dropped, so their absence is asserted.
        assert inputs.size() == 0;
        return new JoinTableScan(this.getCluster(), traitSet, rexCall, elementType, rowType,
                this.table,
                this.distribution,
                this.dataSignature,
                this.idFieldEncoding,
                this.keyOffsets);
    }

    public ElasticsearchTable getElasticsearchTable() {
        return table;
    }

    /**
     * Throws IllegalArgumentException when the single operand is any other kind of RexNode. The
     * operand count is checked only by assertion.
     */
    public SearchRexNode getSearchRequest() {
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;
        RexNode rexNode = operands.get(0);
        if (rexNode instanceof SearchRexNode rexSearchRequest) {
            return rexSearchRequest;
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }
    
    /**
     * Applies the same operand check as getSearchRequest and returns only the expression tree of
     * the search.
     */
    public TreeNode getRequestQuery() {
        List<RexNode> operands = ((RexCall) getCall()).getOperands();
        assert operands.size() == 1;
        RexNode rexNode = operands.get(0);
        if (rexNode instanceof SearchRexNode rexSearchRequest) {
            return rexSearchRequest.getExpressionTree();
        } else {
            throw new IllegalArgumentException("Got unexpected RexNode: " + rexNode);
        }
    }
    
    public PartitionedDistribution getDistribution() {
        return distribution;
    }

    @Override
    public void accept(JoinScanVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Optional<PhysicalDataSignature> physicalSignature() {
        return Optional.ofNullable(dataSignature);
    }

    public FieldSettings.IdFieldEncoding getIdFieldEncoding() {
        return idFieldEncoding;
    }

    public int[] getKeyOffsets() {
        return keyOffsets;
    }

    @Override
    public ProjectField[] physicalFields() {
        // Keys each projected field by its alias when it has one, else by its name. If two
        // projections end up with the same key, Collectors.toMap throws IllegalStateException.
        final Map<String, io.siren.federate.core.index.query.ProjectField> projects = getElasticsearchTable().getProjectedFields().stream()
                .collect(Collectors.toMap(
                        project -> {
                            if (project instanceof AliasedProjectField projectField) {
                                return projectField.getAlias().orElse(project.getName());
                            }
                            return project.getName();
                        },
                        Function.identity()));
        // Output order follows the row type. For a projection named a with alias x, row field x
        // becomes an AliasedField pairing x with a. A row field with no matching projection throws
        // IllegalArgumentException.
        final ProjectField out[] = getRowType()
                .getFieldList()
                .stream()
                .map(field -> {
                    final io.siren.federate.core.index.query.ProjectField project = projects.get(field.getName());
                    if (project == null) {
                        throw new IllegalArgumentException("Got unexpected project field: " + field.getName());
                    }
                    return new AliasedField(field, project.getName());
                })
                .toArray(ProjectField[]::new);
        return out;
    }

    @Override
    public TableFunctionScan copy(RelTraitSet traitSet, List<RelNode> inputs, RexNode rexCall, Type elementType,
                                  RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Calcite's copy entry point. The column mappings are not kept, just as the constructors
        // pass none to the super class.
        return copyWith(traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    }
}
