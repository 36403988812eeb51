/*
 * Plans an equi-join of two scan inputs that runs as a distributed join task on a fixed set of
 * target nodes, using a given operator class. The join condition must be a single equality between
 * one column of each input. Calcite numbers the right input's columns after the left's, so right
 * key indices are shifted back by the left field count. The join's output id combines both inputs'
 * ids so the joined data can be cached. createRequestBuilder turns the inputs' ids, the key
 * indices, a projection mapping and a hash-partitioning collector over the left table's shards
 * into a join task request; subclasses supply the cost model.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.task.CollectorSettings;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskAction;
import io.siren.federate.core.action.task.join.JoinTaskRequestBuilder;
import io.siren.federate.core.hashjoin.AbstractJoinOperator;
import io.siren.federate.core.planner.CacheableDataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.partition.HashPartitioner;
import io.siren.federate.core.planner.statistics.StatisticsQuery;
import org.elasticsearch.search.SearchShardTarget;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class DistributedJoin extends Join implements ElasticsearchRel {

    /**
     * Join operator class that the task runs on the target nodes; it is required to be non-null.
     */
    private final Class<? extends AbstractJoinOperator> taskClass;
    /**
     * Nodes the join task is sent to; shared with subclasses and required to be non-null.
     */
    protected final String[] targetNodes;

    protected DistributedJoin(final RelOptCluster cluster, final RelTraitSet traitSet, final RelNode left, final RelNode right,
                              final RexNode condition, final JoinRelType joinType,
                              final Class<? extends AbstractJoinOperator> taskClass, final String[] targetNodes) {
        // No correlation variables are set up for this join.
        super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
        this.taskClass = Objects.requireNonNull(taskClass);
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    /**
     * Replaces the row type that Calcite derived. getProjectFields and the projection mapping in
     * createRequestBuilder both read the row type, so this changes which columns the task returns.
     */
    public void setRowType(final RelDataType rowType) {
        this.rowType = rowType;
    }

    /**
     * Inputs are assumed to be table scans; any other input fails here with a ClassCastException.
     */
    public TableSearchScan getLeftRel() {
        return (TableSearchScan) super.getLeft();
    }

    public TableSearchScan getRightRel() {
        return (TableSearchScan) super.getRight();
    }

    /**
     * Reads the first operand of the condition as a column reference into the left input. For
     * example, with condition =($1, $5) and a left input of three fields, the left key is left
     * field 1.
     */
    @SuppressWarnings("PMD.AvoidStringBufferField")
    public final String getLeftJoinKey() {
        // TODO: Right now, we only support equi join
        // between to index, this member function will/should disappear
        final RexCall condition = (RexCall) getCondition();
        return getLeftRel().getRowType()
                           .getFieldNames()
                           .get(((RexInputRef) condition.getOperands()
                                                        .get(0)).getIndex());
    }

    /**
     * With the same example, =($1, $5) and three left fields, the right key is right field 5 - 3 =
     * 2.
     */
    @SuppressWarnings("PMD.AvoidStringBufferField")
    public final String getRightJoinKey() {
        // TODO: Right now, we only support equi join
        // between to index, this member function will/should disappear
        final RexCall condition = (RexCall) getCondition();
        // Right operand indices are offset by the number of left fields
        return getRightRel().getRowType()
                            .getFieldNames()
                            .get(((RexInputRef) condition.getOperands()
                                                         .get(1)).getIndex()
                                 - getLeftRel().getRowType()
                                               .getFieldList()
                                               .size());
    }

    /**
     * Both inputs must expose an output id. Calling get() on an input that returns none throws
     * NoSuchElementException.
     */
    @Override
    public Optional<DataId> getDataOutputId() {
        // we can cache this join
        return Optional.of(new DistributedJoinDataId(getRowType(),
                                                     getLeftRel().getDataOutputId()
                                                                 .get(),
                                                     getRightRel().getDataOutputId()
                                                                  .get()));
    }

    /**
     * Identifies a join's output by its row type and the ids of its two inputs, so identical joins
     * over identical inputs can share cached data.
     */
    public static final class DistributedJoinDataId extends CacheableDataId {
        private final DataId leftInput;
        private final DataId rightInput;

        public DistributedJoinDataId(final RelDataType rowType, final DataId leftInput, final DataId rightInput) {
            super(rowType);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }

        @SuppressWarnings("PMD.AccessorMethodGeneration")
        public DistributedJoinDataId(final StreamInput in) throws IOException {
            super(in);
            this.leftInput = DataId.readDataId(in);
            this.rightInput = DataId.readDataId(in);
        }

        @Override
        public String computeDigest() {
            final StringBuilder builder = new StringBuilder();
            builder.append(Arrays.hashCode(getFieldNames()))
                   .append('-')
                   .append(Arrays.hashCode(getFieldTypes()))
                   .append('-')
                   .append(Objects.hashCode(leftInput))
                   .append('-')
                   .append(Objects.hashCode(rightInput));
            return builder.toString();
        }

        @Override
        public String describe() {
            // Null inputs are printed as null instead of causing a failure.
            return String.format("DistributedJoinDataId(%s, left=%s, right=%s)",
                                 super.describe(),
                                 leftInput == null ? null : leftInput.describe(),
                                 rightInput == null ? null : rightInput.describe());
        }

        @Override
        public boolean equals(final Object other) {
            // Base fields are compared first. Inputs are then compared with Objects.equals, so two
            // null inputs count as equal.
            if (!super.equals(other)) {
                return false;
            }

            if (other == null || !(other instanceof DistributedJoinDataId)) {
                return false;
            }

            final DistributedJoinDataId that = (DistributedJoinDataId) other;
            return Objects.equals(leftInput, that.leftInput)
                   && Objects.equals(rightInput, that.rightInput);
        }

        @Override
        public int hashCode() {
            // Extends the base hash with both inputs, which keeps it consistent with the fields
            // that equals compares.
            int hashcode = super.hashCode();
            hashcode = 31 * hashcode + Objects.hash(leftInput, rightInput);
            return hashcode;
        }

        @Override
        public void writeTo(final StreamOutput out) throws IOException {
            // The write order must match the stream constructor.
            super.writeTo(out);
            DataId.writeDataId(out, leftInput);
            DataId.writeDataId(out, rightInput);
        }
    }

    /**
     * Assembles a join task request. Both inputs must have output ids and the condition must be a
     * single equality; otherwise planning fails with PlannerException or IllegalArgumentException.
     */
    @Override
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    public ActionRequestBuilder createRequestBuilder(final PlanBuilder implementor) {
        final JoinTaskRequestBuilder builder = new JoinTaskRequestBuilder(implementor.getClient(),
                                                                          JoinTaskAction.INSTANCE);
        builder.setTaskClass(taskClass)
               .setRequestId(implementor.getFederateContext().getRequestId());

        builder.setTargetNodes(targetNodes);

        final DataId leftDataInput = getLeftRel().getDataOutputId()
                                                 .orElseThrow(() -> new PlannerException("This relation expects a left data input"));
        builder.setLeftDataInput(leftDataInput);
        final DataId rightDataInput = getRightRel().getDataOutputId()
                                                   .orElseThrow(() -> new PlannerException(
                                                       "This relation expects a right data input"));
        builder.setRightDataInput(rightDataInput);
        final DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException(
            "This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);
        // The condition kind is checked before its operands are cast.
        if (!getCondition().isA(SqlKind.EQUALS)) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }
        final List<RexNode> operands = ((RexCall) getCondition()).getOperands();
        if (operands.size() != 2) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }
        // Operands must be plain column references; an expression operand fails with
        // ClassCastException. The right index is shifted by the left field count so that it points
        // into the right input, as in getRightJoinKey.
        final int leftKeyIndex = ((RexInputRef) operands.get(0)).getIndex();
        final int rightKeyIndex = ((RexInputRef) operands.get(1)).getIndex()
                                  - getLeftRel().getRowType().getFieldCount();
        builder.setJoinCondition(new JoinCondition(JoinCondition.Operator.EQUALS, leftKeyIndex, rightKeyIndex));

        // Creating a projection mapping
        final Set<String> joinRowFieldNames = new HashSet<>(getRowType().getFieldNames());
        final List<RelDataTypeField> leftFields = getLeftRel().getRowType().getFieldList();

        // Keeps the columns of the concatenated left-then-right row whose names appear in the
        // join's row type, with right indices offset by the left width. For example, left [a, b],
        // right [c, d] and join row [b, c] give [1, 2]. A name present on both sides is kept from
        // both sides.
        final int[] projMapping =
                IntStream.concat(leftFields.stream()
                                           .filter(field -> joinRowFieldNames.contains(field.getName()))
                                           .mapToInt(RelDataTypeField::getIndex),
                                 getRightRel().getRowType().getFieldList().stream()
                                              .filter(field -> joinRowFieldNames.contains(field.getName()))
                                              .mapToInt(RelDataTypeField::getIndex)
                                              .map(offset -> offset + leftFields.size()))
                         .toArray();
        builder.setProjectionMapping(projMapping);
        // Create a collector settings
        final List<SearchShardTarget> targetSearchShards = getLeftRel().getTable().getShardRouting()
                                                 .getSearchShardTargets();
        // The join output is hash partitioned across the shard targets of the left table.
        builder.setCollectorSettings(new CollectorSettings().setCollectorClass(HashPartitioner.class)
                                                            .setSearchShardTargets(targetSearchShards));
        builder.setRequestOptions(implementor.getFederateContext()
                      .getRequestOptions());
        return builder;
    }

    @Override
    public abstract RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery smq);

    /**
     * Returns one renamed field for each row-type field, in row order.
     */
    @Override
    public ProjectField[] getProjectFields() {
        // We use a renamed field for the time being
        return getRowType().getFieldList()
                           .stream()
                           .map(RenamedField::new)
                           .toArray(ProjectField[]::new);
    }

    @Override
    public void visit(final ElasticsearchRel rel) {
        // No-op
    }

    /**
     * Returns the input typed as a scan, so callers of getRight and getLeft see the same node as
     * getRightRel and getLeftRel.
     */
    @Override
    public RelNode getRight() {
        return getRightRel();
    }

    @Override
    public RelNode getLeft() {
        return getLeftRel();
    }
}
