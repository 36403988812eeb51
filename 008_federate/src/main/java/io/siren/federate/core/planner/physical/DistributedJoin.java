/*
 * Builds a physical Calcite join over two table search scan inputs and turns its single equality
 * condition into a join task request sent to fixed target nodes. The nested data-id class names
 * the join's output by its row schema plus the data ids of both inputs, so equal joins over the
 * same inputs compare equal and serialize together. buildRequest reads the input ids, checks the
 * condition, converts field indexes to per-input positions, maps output columns onto the joined
 * input rows, and routes the task to the left input's shards. Cost computation is left to
 * subclasses.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskRequestBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.RowSchema;
import io.siren.federate.core.planner.join2.RelValidationUtils;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;
import io.siren.federate.core.task.join.AbstractJoinTask;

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
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public abstract class DistributedJoin extends Join implements ElasticsearchRel {
    
    /**
     * Output identity of a join, made of the inherited row schema and the left and right input
     * data ids; equals, hashCode, getIdentifier and getNamespace all accept null inputs.
     */
    public final static class DistributedJoinDataId extends RowSchema {
        public final static String WRITEABLE_NAME = "distributed_join_data_id";
        private final DataId leftInput;
        private final DataId rightInput;

        public DistributedJoinDataId(RelDataType rowType, DataId leftInput, DataId rightInput) {
            super(rowType);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }
        
        /**
         * Reads in the order writeTo writes: the row schema first, then the left id, then the
         * right id.
         */
        public DistributedJoinDataId(StreamInput in) throws IOException {
            super(in);
            leftInput = in.readNamedWriteable(DataId.class);
            rightInput = in.readNamedWriteable(DataId.class);
        }
        
        @Override
        public String getIdentifier() {
            StringBuilder builder = new StringBuilder();
            
            // Joins four hash codes with dashes: column names, column types, left id and right id;
            // a null input contributes 0 through Objects.hashCode.
            builder.append(Arrays.hashCode(getColumnNames()))
                .append('-')
                .append(Arrays.hashCode(getColumnTypes()))
                .append('-')
                .append(Objects.hashCode(leftInput))
                .append('-')
                .append(Objects.hashCode(rightInput));
            return builder.toString();
        }
        
        @Override
        public String getNamespace() {
            return String.format("DistributedJoinDataId(%s, left=%s, right=%s)", super.getNamespace(), ((leftInput==null) ? null : leftInput.getNamespace()), ((rightInput==null) ? null : rightInput.getNamespace()));
        }
        
        @Override
        public boolean equals(Object other) {
            // The inherited schema comparison runs first, so the input ids are compared only when
            // row schemas match.
            if (!super.equals(other)) {
                return false;
            }
            if (other != null && (other instanceof DistributedJoinDataId)) {
                DistributedJoinDataId that = (DistributedJoinDataId) other;
                return Objects.equals(leftInput, that.leftInput) && Objects.equals(rightInput, that.rightInput);
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Folds both input ids into the schema hash with the usual factor 31, matching the
            // fields compared in equals.
            hashcode = 31 * hashcode + Objects.hash(leftInput, rightInput);
            return hashcode;
        }
    
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeNamedWriteable(leftInput);
            out.writeNamedWriteable(rightInput);
        }
    
        @Override
        public String getWriteableName() {
            return WRITEABLE_NAME;
        }
    }

    /**
     * Task implementation passed to the request builder; the constructor rejects null.
     */
    private final Class<? extends AbstractJoinTask> taskClass;
    /**
     * Node ids the join task is sent to; the constructor rejects null.
     */
    protected final String[] targetNodes;

    /**
     * Creates an Join.
     *
     * @param cluster   Cluster
     * @param traitSet  Trait set
     * @param left      Left input
     * @param right     Right input
     * @param condition Join condition
     * @param joinType  Join type
     */
    protected DistributedJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
            RexNode condition, JoinRelType joinType,
            Class<? extends AbstractJoinTask> taskClass, String[] targetNodes) {
        // Passes an empty variables set to Calcite's Join.
        super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
        this.taskClass = Objects.requireNonNull(taskClass);
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    public void setRowType(RelDataType rowType) {
        // Replaces the row type; buildRequest uses its field names to decide which input columns
        // the join emits.
        this.rowType = rowType;
    }

    public TableSearchScan getLeftInput() {
        // The cast assumes both inputs are TableSearchScan; any other input type throws
        // ClassCastException here and in getLeft and getRight.
        return (TableSearchScan) super.getLeft();
    }

    public TableSearchScan getRightInput() {
        return (TableSearchScan) super.getRight();
    }

    /**
     * Assumes the condition is a call whose first operand is a reference into the left row, so its
     * index is used without an offset.
     */
    public final String getLeftJoinKey() {
        final RexCall condition = (RexCall) getCondition();
        return getLeftInput().getRowType().getFieldNames()
                .get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    /**
     * Example: with three left fields, a second operand of index 4 selects right field 1.
     */
    public final String getRightJoinKey() {
        final RexCall condition = (RexCall) getCondition();
        // right operand indexes are offset by the number of left fields
        return getRightInput().getRowType().getFieldNames().get(
                ((RexInputRef) condition.getOperands().get(1)).getIndex() - getLeftInput().getRowType().getFieldList().size());
    }

    /* ======== IMPLEMENT ElasticSearchRel ======== */

    @Override
    public Optional<DataId> getDataOutputId() {
        // Uses get() on both input ids, so an input without an id throws NoSuchElementException
        // rather than the PlannerException raised in buildRequest.
        return Optional.of(new DistributedJoinDataId(getRowType(), getLeftInput().getDataOutputId().get(), getRightInput().getDataOutputId().get()));
    }

    /**
     * Input and output ids are resolved before the condition is checked, so a missing id is
     * reported before a non-equality join.
     */
    @Override
    public ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext) {
        final JoinTaskRequestBuilder builder = new JoinTaskRequestBuilder(esContext.getClient());
        builder.setTaskClass(taskClass)
                .setJobId(reqContext.getJobId());
        builder.setNodeIds(targetNodes);

        final DataId leftDataInput = getLeftInput().getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a left data input"));
        builder.setLeftDataId(leftDataInput);

        final DataId rightDataInput = getRightInput().getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a right data input"));
        builder.setRightDataId(rightDataInput);

        final DataId dataOutputId = getDataOutputId()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataId(dataOutputId);

        // Rejects conditions that are not equality joins; the operand count check below then
        // requires exactly one pair of columns.
        if (RelValidationUtils.isEqualsJoin(this) == false) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        final List<RexNode> operands = ((RexCall) getCondition()).getOperands();
        // Example of the condition built below: three left fields and operands $1 and $4 give left
        // column 1 equal to right column 1.
        if (operands.size() != 2) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        // Only 1 join condition is supported

        builder.setJoinCondition(new JoinCondition(Operator.EQ, ((RexInputRef) operands.get(0)).getIndex(),
                ((RexInputRef) operands.get(1)).getIndex() - getLeftInput().getRowType().getFieldCount()));

        final Set<String> joinRowFieldNames = new HashSet<>(getRowType().getFieldNames());
        final List<RelDataTypeField> leftFields = getLeftInput().getRowType().getFieldList();
        // Indexes into the concatenated left-then-right row, keeping each field whose name appears
        // in the join's row type; left fields come first, then right fields offset by the left
        // size. Example: left [a, b], right [c, d], row type {a, d} gives [0, 3]. Matching is by
        // name, so a name present on both sides keeps both columns.
        int[] projMapping = IntStream.concat(
            leftFields.stream()
                .filter(field -> joinRowFieldNames.contains(field.getName()))
                .mapToInt(RelDataTypeField::getIndex), 
            getRightInput().getRowType().getFieldList().stream()
                .filter(field -> joinRowFieldNames.contains(field.getName()))
                .mapToInt(RelDataTypeField::getIndex)
                .map(offset -> offset + leftFields.size())
        ).toArray();
        builder.setProjectionMapping(projMapping);
        
        // Routing uses only the shard keys of the left input's index.
        final List<SearchLocks.SearchLockShard> targetSearchShards = getLeftInput().getIndexTable().getContextIds().getShardKeys();
        builder.setSettings(new TaskRouting().setSearchShardTargets(targetSearchShards));
        builder.setTaskTimeout(reqContext.getTaskTimeout());
        return builder;
    }

    @Override
    public abstract RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata metadata);

    /* ======== Calcite Relation Boilerplate Code ======== */

    @Override
    public ProjectField[] createFieldNodes() {
        // One aliased project field per output column, in row type order.
        return getRowType().getFieldList()
                .stream()
                .map(AliasedField::new)
                .toArray(ProjectField[]::new);
    }

    /**
     * Ignores the relation; TaskTreeBuilder calls this when a second relation shares an output id,
     * so the duplicate join is simply folded into the existing task node.
     */
    @Override
    public void addInput(ElasticsearchRel rel) {

    }

    @Override
    public RelNode getRight() {
        return getRightInput();
    }


    @Override
    public RelNode getLeft() {
        return getLeftInput();
    }

}
