/*
 * Abstract join relation that runs as a distributed join task over the outputs of two search
 * scans. Its data output id is a JoinOutput made of its projected column names and the data output
 * ids of both inputs, so equal joins over equal inputs share one task node. buildRequest accepts
 * only one equality between a left column and a right column. It maps the join's output columns
 * back to field indexes in the inputs and gives the join collector the left table's search shards.
 * JoinOutput defines equality, hashing, a fingerprint and stream serialization from its columns
 * and both input ids.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.action.search.context.SearchContextIds;
import io.siren.federate.core.action.task.CollectorSettings;
import io.siren.federate.core.action.task.join.JoinAction;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequestBuilder;
import io.siren.federate.core.common.collector.join.impl.JoinCollector;
import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.planner.ColumnsHolder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.task.exec.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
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
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class JoinRel extends Join implements ElasticsearchRelNode {

  private final Class<? extends Task> taskClass;
  /**
   * Passed to the request unchanged. The constructor rejects null.
   */
  protected final String[] targetNodes;

  public JoinRel(
    RelOptCluster cluster,
    RelTraitSet traitSet,
    RelNode left,
    RelNode right,
    RexNode condition,
    JoinRelType joinType,
    Class<? extends Task> taskClass,
    String[] targetNodes) {
    // Passes an empty set of correlation variables.
    super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
    this.taskClass = Objects.requireNonNull(taskClass);
    this.targetNodes = Objects.requireNonNull(targetNodes);
  }

  /**
   * Replaces the row type Calcite derived. This changes the projected fields in the data output id
   * and in the projection mapping.
   */
  public void setRowType(RelDataType rowType) {
      this.rowType = rowType;
  }

  @Override
  public Optional<DataId> getDataOutputId() {
    // Both inputs must be TableSearchScans with a present data output id. Otherwise the cast
    // throws ClassCastException or get() throws NoSuchElementException.
    String[] projectedFields = getRowType().getFieldNames().toArray(new String[0]);
    return Optional.of(new JoinOutput(projectedFields,
      ((TableSearchScan) getLeft()).getDataOutputId().get(),
      ((TableSearchScan) getRight()).getDataOutputId().get()));
  }

  @Override
  public ActionRequestBuilder buildRequest(ElasticsearchImplementor implementor) {
    JoinRequestBuilder builder = new JoinRequestBuilder(implementor.getClient(), JoinAction.INSTANCE);
    builder.setTaskClass(taskClass).setJobId(implementor.getJobId());
    builder.setTargetNodes(targetNodes);
    DataId leftDataInput = ((TableSearchScan) getLeft()).getDataOutputId().orElseThrow(() -> new PlannerException(
      "This relation expects a left data input"));
    builder.setLeftInput(leftDataInput);
    DataId rightDataInput = ((TableSearchScan) getRight()).getDataOutputId().orElseThrow(() -> new PlannerException(
      "This relation expects a right data input"));
    builder.setRightInput(rightDataInput);
    DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
    builder.setDataOutputId(dataOutputId);
    // Three checks reject anything but a single equality: the condition must be EQUALS, have
    // exactly two operands, and split into at least one key pair.
    if (!getCondition().isA(SqlKind.EQUALS))
        throw new IllegalArgumentException("Only equi-join are supported");
    List<RexNode> operands = ((RexCall) getCondition()).getOperands();
    if (operands.size() != 2) {
        throw new IllegalArgumentException("Only equi-join are supported");
    }
    List<Integer> leftKeys = new ArrayList<>(1);
    List<Integer> rightKeys = new ArrayList<>(1);
    List<Boolean> filterNulls = new ArrayList<>(1);
    // Fills the key lists with field indexes relative to each input. For example, with a
    // three-field left input, $1 = $4 gives leftKeys [1] and rightKeys [1]. Only the first pair
    // goes into the JoinCondition.
    RelOptUtil.splitJoinCondition(getLeft(), getRight(), getCondition(), leftKeys, rightKeys, filterNulls);
    if (leftKeys.isEmpty() || rightKeys.isEmpty()) {
        throw new IllegalArgumentException("Only equi-join are supported");
    }
    builder.setJoinCondition(new JoinCondition(JoinCondition.Type.EQUALS, leftKeys.get(0), rightKeys.get(0)));
    List<String> joinRowFieldNames = getRowType().getFieldNames();
    // Walks left fields and then right fields, keeps those whose name is in the join's row type,
    // and takes each field's index within its own input. For example, left (a, b), right (c, d)
    // and join row (b, c) give [1, 0]. A name found in both inputs keeps both entries.
    int[] projMapping = Stream.concat(
        getLeft().getRowType().getFieldList().stream(),
        getRight().getRowType().getFieldList().stream()
      )
      .filter(field -> joinRowFieldNames.contains(field.getName()))
      .mapToInt(RelDataTypeField::getIndex)
      .toArray();
    builder.setProjectionMapping(projMapping);
    // The collector's search shards come from the left table only.
    List<SearchContextIds.SearchShard> targetSearchShards = ((TableSearchScan) getLeft()).getTable()
      .getShardRouting().getSearchShards();
    builder.setCollectorSettings(new CollectorSettings()
      .setCollectorClass(JoinCollector.class)
      .setSearchShards(targetSearchShards));
    builder.setTaskTimeout(implementor.getTaskTimeout());
    return builder;
  }

  /**
   * Merged duplicates add nothing to a join.
   */
  @Override
  public void accept(ElasticsearchRelNode rel) {
    // ignore
  }

  public static final class JoinOutput extends ColumnsHolder implements ToXContentFragment {

    private DataId leftInput;
    private DataId rightInput;

    public JoinOutput(String[] columns, DataId leftInput, DataId rightInput) {
      super(columns);
      this.leftInput = leftInput;
      this.rightInput = rightInput;
    }

    public JoinOutput(StreamInput in) throws IOException {
      super(in);
      leftInput = DataId.read(in);
      rightInput = DataId.read(in);
    }

    /**
     * Joins three hashes with dashes: column array, left input, right input. A null input hashes
     * to 0.
     */
    @Override
    public String fingerprint() {
      StringBuilder builder = new StringBuilder();
      builder.append(Arrays.hashCode(getColumns()))
        .append('-')
        .append(Objects.hashCode(leftInput))
        .append('-')
        .append(Objects.hashCode(rightInput));
      return builder.toString();
    }

    @Override
    public boolean equals(Object that) {
      // The superclass checks the columns first. The instanceof test then rules out null and other
      // types before the cast.
      if (!super.equals(that)) {
        return false;
      }
      if (that == null || !(that instanceof JoinOutput)) {
        return false;
      }
      JoinOutput dataOutput = (JoinOutput) that;
      return Objects.equals(leftInput, dataOutput.leftInput)
        && Objects.equals(rightInput, dataOutput.rightInput);
    }

    @Override
    public int hashCode() {
      int hashcode = super.hashCode();
      hashcode = 31 * hashcode + Objects.hash(leftInput, rightInput);
      return hashcode;
    }

    /**
     * The write order (columns, left, right) must match the order the StreamInput constructor
     * reads.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      DataId.write(out, leftInput);
      DataId.write(out, rightInput);
    }

    /**
     * Written as one value, the toString of this output, not as an object with fields.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
      return builder.value(toString());
    }

  }

}
