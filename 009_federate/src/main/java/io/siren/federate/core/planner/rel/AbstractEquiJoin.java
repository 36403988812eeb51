/*
 * Plans an equality join between two scan inputs and turns it into a cluster join action. Its
 * output identifier is an EquiJoinRequest built from the join's output column names and the output
 * identifiers of both inputs, so two joins with the same inputs and columns compare equal.
 * buildRequest reads those identifiers and checks that the condition is a single two-operand
 * equality. It then turns that equality into one left and one right key index, maps the output
 * columns back to input field positions, and runs the collector on the left input's search shards.
 * Subclasses supply the task class that performs the join.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.action.collector.join.JoinAction;
import io.siren.federate.core.action.collector.join.JoinCondition;
import io.siren.federate.core.action.collector.join.JoinRequestBuilder;
import io.siren.federate.core.schema.collector.search.shard.SearchShardCollector;
import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.join.JoinTask;
import io.siren.federate.core.planner.ColumnsWritable;
import io.siren.federate.core.planner.PlannerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.SearchShardTarget;

/**
 * Relational expression that joins the data outputs of its left and right inputs.
 */
public abstract class AbstractEquiJoin extends Join implements ElasticsearchNode {
    /**
     * Task type put on every join request this node builds; each subclass fixes it in its
     * constructor.
     */
    private final Class<? extends JoinTask> taskClass;

    public AbstractEquiJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition, JoinRelType joinType, Class<? extends JoinTask> taskClass) {
        // Calcite's Join also takes the variables set by the join; an empty set is passed.
        super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
        this.taskClass = taskClass;
    }

    /**
     * Overwrites Calcite's cached row type, so getRowType returns this value instead of deriving
     * one from the inputs; copies use it to keep the same output columns.
     */
    public void setRowType(RelDataType rowType) {
        this.rowType = rowType;
    }

    /**
     * Returns the output which contains the merged datasets of the input datasets for this stage.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        // Output column names in row order; they become part of the identity of this join's
        // output.
        String[] projectedFields = getRowType().getFieldNames().stream().toArray(String[]::new);
        // Both inputs are cast to TableSearchScan and their identifiers are unwrapped with get, so
        // each input must be such a scan and must already have an output identifier, or this
        // throws.
        return Optional.of(new EquiJoinRequest(projectedFields,
            ((TableSearchScan)getLeft()).getDataOutputId().get(),
            ((TableSearchScan)getRight()).getDataOutputId().get())
        );
    }

    @Override
    public ActionRequestBuilder buildRequest(Implementor implementor) {
        JoinRequestBuilder builder = new JoinRequestBuilder(implementor.getClient(), JoinAction.INSTANCE);
        builder.setTaskClass(taskClass).setJobId(implementor.getJobId());
        // Restricts the join action to nodes matched by the data role name followed by ":true".
        builder.setNodes(new String[] {DiscoveryNode.Role.DATA.getRoleName() + ":true"});
        // Here a missing input identifier becomes a PlannerException with a message, rather than
        // the bare exception that getDataOutputId would raise.
        DataId leftDataInput = ((TableSearchScan)getLeft()).getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a left data input"));
        builder.setLeftInput(leftDataInput);
        DataId rightDataInput = ((TableSearchScan)getRight()).getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a right data input"));
        builder.setRightInput(rightDataInput);
        DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);

        // Only a top-level EQUALS call passes, so an AND of several equalities or any other
        // comparison is rejected before key extraction starts.
        if (! this.getCondition().isA(SqlKind.EQUALS)) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        List<RexNode> operands = ((RexCall)this.getCondition()).getOperands();
        // The condition is cast to RexCall, and an equality is required to have exactly two
        // operands.
        if (operands.size() != 2) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        List<Integer> leftKeys = new ArrayList<>(1);
        List<Integer> rightKeys = new ArrayList<>(1);
        List<Boolean> filterNulls = new ArrayList<>(1);

        // splitJoinCondition fills the key lists with field indexes local to each input. For
        // example, with a 3-field left input, the condition $1 = $5 gives left key 1 and right key
        // 5 - 3 = 2.
        RelOptUtil.splitJoinCondition(getLeft(), getRight(), getCondition(), leftKeys, rightKeys, filterNulls);
        // Empty key lists mean the equality did not compare one left field with one right field,
        // for instance when both sides come from the same input.
        if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }
        
        // Only the first key pair is sent; a single equality yields exactly one pair.
        builder.setJoinCondition(new JoinCondition(JoinCondition.Operator.EQUALS, leftKeys.get(0), rightKeys.get(0)));

        // map output row fields to left and right fields
        List<String> joinRowFieldNames = getRowType().getFieldNames();
        // Walks the left fields and then the right fields, keeping the input-local index of each
        // field whose name is in the output row. For example, left (a, b), right (c, d) and output
        // (b, c) give [1, 0]. The order follows the inputs, not the output row.
        int[] projMapping = Stream.concat(getLeft().getRowType().getFieldList().stream(), getRight().getRowType().getFieldList().stream())
            .filter(field -> joinRowFieldNames.contains(field.getName()))
            .mapToInt(field -> field.getIndex())
            .toArray();
        builder.setProjectionMapping(projMapping);

        // collect on the search shards of the left input's index table
        Set<SearchShardTarget> targetSearchShards = ((TableSearchScan)getLeft()).getEsTable().getSearchShards().keySet();
        builder.setCollectorSettings(
            new CollectorSettings()
            .setCollectorClass(SearchShardCollector.class)
            .setTargetShards(targetSearchShards)
        );

        // May be null, because the Implementor accepts a null timeout.
        builder.setTaskTimeout(implementor.getTaskTimeout());

        return builder;
    }

    /**
     * Identity of a join's output: the projected columns plus both input identifiers. It can be
     * written to and read from a stream, and its equals and hashCode let the Implementor find an
     * already planned join with the same output.
     */
    public static final class EquiJoinRequest extends ColumnsWritable {
        private DataId leftInput;
        private DataId rightInput;
    
        public EquiJoinRequest(String[] columns, DataId leftInput, DataId rightInput) {
            super(columns);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }

        /**
         * Reads in the same order writeTo writes: the columns through the parent first, then the
         * left input, then the right input.
         */
        public EquiJoinRequest(StreamInput in) throws IOException {
            super(in);
            leftInput = DataId.read(in);
            rightInput = DataId.read(in);
        }
    
        @Override
        public String digest() {
            StringBuilder builder = new StringBuilder();
            builder.append(Arrays.hashCode(getColumns()));
            builder.append('-');
            builder.append(Objects.hashCode(leftInput));
            builder.append('-');
            builder.append(Objects.hashCode(rightInput));
            return builder.toString();
        }
    
        @Override
        public boolean equals(Object other) {
            // The inherited part is checked by the parent first, and only then are the two inputs
            // compared.
            if (! super.equals(other)) {
                return false;
            }
            if (other == null || !(other instanceof EquiJoinRequest)) {
                return false;
            }
            EquiJoinRequest that = (EquiJoinRequest)other;
            return Objects.equals(leftInput, that.leftInput) && Objects.equals(rightInput, that.rightInput);
        }
    
        @Override
        public int hashCode() {
            // Mixes the parent hash with a hash of both inputs using the usual 31 multiplier,
            // which matches the fields that equals compares.
            int hashcode = super.hashCode();
            hashcode = 31 * hashcode + Objects.hash(leftInput, rightInput);
            return hashcode;
        }
    
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The write order must stay in step with the StreamInput constructor.
            super.writeTo(out);
            DataId.write(out, leftInput);
            DataId.write(out, rightInput);
        }
    }

    /**
     * Called when a relation sharing this relation's data output is implemented.
     * @param rel
     */
    @Override
    public void visitChild(ElasticsearchNode rel) {
        // do nothing
    }
}
