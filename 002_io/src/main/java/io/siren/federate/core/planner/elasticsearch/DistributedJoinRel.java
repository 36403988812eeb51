/*
 * Turns an equi-join between two Elasticsearch-backed inputs into a distributed join request.
 * getDataOutput builds a composite data id from the projected column names and the data ids of
 * both inputs. toRequestBuilder feeds those ids, one key pair, a projection mapping and collector
 * settings into a DistributedJoinRequestBuilder. Both inputs are cast to ElasticsearchRel2, so
 * each child must be of that type. DistributedJoinDataId identifies the join's output, and its
 * equality, hashing and wire form all combine the column names with the two input ids.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.task.CollectorSettings;
import io.siren.federate.core.action.task.join.DistributedJoinRequestBuilder;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinTaskType;
import io.siren.federate.core.data.collector.impl.tuple.TupleCollectorManager;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.execution.task.Task;
import io.siren.federate.core.planner.AbstractColumnsNode;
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
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.search.SearchShardTarget;

public abstract class DistributedJoinRel extends Join implements ElasticsearchRel {

    /**
     * Passed unchanged to the request builder, so each subclass chooses which task runs the join.
     */
    private final Class<? extends Task> taskClass;

    public DistributedJoinRel(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right,
            RexNode condition, JoinRelType joinType, Class<? extends Task> taskClass) {
        // The empty set means the join declares no correlation variables.
        super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
        this.taskClass = taskClass;
    }

    /**
     * Replaces the row type Calcite derived. getDataOutput and the projection mapping both read
     * getRowType, so set it before calling either.
     */
    public void setRowType(RelDataType rowType) {
        this.rowType = rowType;
    }

    @Override
    public Optional<DataId> getDataOutput() {
        String[] projectedFields = getRowType().getFieldNames().stream()
                .toArray(String[]::new);
        // Calls get() on both inputs' outputs, so each input must expose a data output, or a
        // NoSuchElementException is thrown.
        return Optional.of(new DistributedJoinDataId(projectedFields,
                ((ElasticsearchRel2) getLeft()).getDataOutput().get(),
                ((ElasticsearchRel2) getRight()).getDataOutput().get()));
    }

    @Override
    public ActionRequestBuilder toRequestBuilder(ElasticsearchImplementor implementor) {
        DistributedJoinRequestBuilder builder = new DistributedJoinRequestBuilder(implementor.getClient(), JoinTaskType.DEFAULT);
        builder.setTaskClass(taskClass)
                .setJobId(implementor.getFederateContext().getJobId());
        // Builds a filter of the form role name plus ":true", so only nodes with the data role
        // take part.
        builder.setNodeFilters(new String[] { DiscoveryNodeRole.DATA_ROLE.roleName() + ":true" });

        DataId leftDataInput = ((ElasticsearchRel2) getLeft()).getDataOutput()
                .orElseThrow(() -> new PlannerException("This relation expects a left data input"));
        builder.setLeftInput(leftDataInput);
        DataId rightDataInput = ((ElasticsearchRel2) getRight()).getDataOutput()
                .orElseThrow(() -> new PlannerException("This relation expects a right data input"));
        builder.setRightInput(rightDataInput);
        DataId dataOutputId = getDataOutput()
                .orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
        builder.setDataOutputId(dataOutputId);

        // Only a single equality at the root passes; an AND of two equalities is rejected here.
        if (!getCondition().isA(SqlKind.EQUALS)) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        // The cast is valid because the EQUALS check above guarantees a call.
        List<RexNode> operands = ((RexCall) getCondition()).getOperands();

        if (operands.size() != 2) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }

        List<Integer> leftKeys = new ArrayList<>(1);
        List<Integer> rightKeys = new ArrayList<>(1);
        List<Boolean> filterNulls = new ArrayList<>(1);
        // Fills leftKeys and rightKeys with column positions, with right positions counted from
        // the start of the right input. For example, with a three-field left input, $0 = $4 yields
        // leftKeys [0] and rightKeys [1]. An equality that does not compare plain input columns
        // leaves the lists empty, which the next check rejects.
        RelOptUtil.splitJoinCondition(getLeft(), getRight(), getCondition(), leftKeys, rightKeys, filterNulls);
        if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
            throw new IllegalArgumentException("Only equi-join are supported");
        }
        // Only the first key pair is used; the check above guarantees that one exists.
        builder.setJoinCondition(new JoinCondition(JoinCondition.Operator.EQUALS, leftKeys.get(0), rightKeys.get(0)));

        List<String> joinRowFieldNames = getRowType().getFieldNames();
        // Walks left fields then right fields and keeps the index of each whose name appears in
        // the join row. getIndex is the position within each input's own row type, so right-side
        // entries restart at 0. With left (a, b), right (c, d) and join row (a, d), the mapping is
        // [0, 1]. A name found on both sides contributes an entry from each.
        int[] projMapping = Stream.concat(
                            getLeft().getRowType().getFieldList().stream(),
                            getRight().getRowType().getFieldList().stream())
                .filter(field -> joinRowFieldNames.contains(field.getName()))
                .mapToInt(RelDataTypeField::getIndex)
                .toArray();

        builder.setProjectionMapping(projMapping);

        // Target shards come from the left input's table only.
        Set<SearchShardTarget> targetSearchShards = ((ElasticsearchRel2) getLeft()).getElasticsearchTable()
                .getShardTargets()
                .keySet();

        builder.setCollectorSettings(new CollectorSettings()
                .setCollectorClass(TupleCollectorManager.class)
                .setTargetShards(targetSearchShards));

        builder.setNodeId(implementor.getFederateContext().getNodeId());
        return builder;
    }

    @Override
    public void childReplaced(final ElasticsearchRel rel) {
        // do nothing
    }

    /**
     * Serializable id of a join's output: the projected columns plus the ids of the left and right
     * inputs.
     */
    public static final class DistributedJoinDataId extends AbstractColumnsNode implements ToXContentFragment {

        private DataId leftInput;
        private DataId rightInput;

        public DistributedJoinDataId(String[] columns, DataId leftInput, DataId rightInput) {
            super(columns);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }

        /**
         * Reads fields in the order writeTo writes them: columns through super, then left, then
         * right.
         */
        public DistributedJoinDataId(StreamInput in) throws IOException {
            super(in);
            this.leftInput = DataId.readDataId(in);
            this.rightInput = DataId.readDataId(in);
        }

        @Override
        public String getIdentifier() {
            // Nests both inputs' identifiers, so the id of a join of joins spells out the whole
            // tree.
            return String.format("DistributedJoinDataId(%s, left=%s, right=%s)", super.getIdentifier(),
                    leftInput.getIdentifier(), rightInput.getIdentifier());
        }

        @Override
        public String getTypeName() {
            StringBuilder builder = new StringBuilder();
            // Joins three hashes with '-': the column array, the left id and the right id. A null
            // input contributes 0.
            builder.append(Arrays.hashCode(getColumns()))
                    .append('-')
                    .append(Objects.hashCode(leftInput))
                    .append('-')
                    .append(Objects.hashCode(rightInput));
            return builder.toString();
        }

        @Override
        public boolean equals(Object other) {
            // Columns are compared by the superclass first, then the type and both inputs are
            // checked here.
            if (!super.equals(other)) {
                return false;
            }
            if (other == null || !(other instanceof DistributedJoinDataId)) {
                return false;
            }
            DistributedJoinDataId that = (DistributedJoinDataId) other;
            return Objects.equals(this.leftInput, that.leftInput)
                    && Objects.equals(this.rightInput, that.rightInput);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Mixes the inputs into the superclass hash, so objects that are equal under equals
            // also get equal hashes.
            hashcode = 31 * hashcode + Objects.hash(leftInput, rightInput);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The order must match the StreamInput constructor, or the inputs are read back
            // swapped or corrupted.
            super.writeTo(out);
            DataId.writeDataId(out, leftInput);
            DataId.writeDataId(out, rightInput);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // Emits the id as one scalar value rather than an object, so it fits as a fragment
            // inside a caller's object.
            return builder.value(toString());
        }
    }
}
