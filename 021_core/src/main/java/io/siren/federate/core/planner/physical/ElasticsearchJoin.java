/*
 * Represents an equi-join between two physical inputs and turns it into a distributed join
 * request. createActionRequest reads the data ids of both inputs and checks that the condition is
 * a two-operand equality. It rewrites the right field index relative to the right input, derives a
 * projection mapping from the join row type and targets the shards reached through the left input.
 * DistributedJoinDataId names the join output by its row type plus both input ids, so two joins
 * with equal schemas and equal inputs get equal output identifiers. Both inputs must be
 * DeweyPathNode instances; the casts in getLeftRel and getRightRel fail otherwise.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.task.ShardTaskBuilder;
import io.siren.federate.core.action.task.join.JoinCondition;
import io.siren.federate.core.action.task.join.JoinRequestBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.RowSchema;
import io.siren.federate.core.planner.statistics.MetadataQuery;
import io.siren.federate.core.planner.join.JoinUtils;
import io.siren.federate.core.task.join.JoinTask;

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
import org.elasticsearch.tasks.TaskId;

/**
 * Subclasses supply the task class, the target nodes and the cost model; the rest of the request
 * is built here from the inputs and the condition.
 */
public abstract class ElasticsearchJoin extends Join implements ElasticsearchRel{
	
	/**
	 * Task implementation the request builder is told to run.
	 */
	private final Class<? extends JoinTask> taskClass;
	/**
	 * Nodes the join request is addressed to, passed unchanged to JoinRequestBuilder.
	 */
	protected final String[] targetNodes;
	
	protected ElasticsearchJoin(RelOptCluster cluster, RelTraitSet traitSet,
			RelNode left, RelNode right, RexNode condition, JoinRelType joinType,
			Class<? extends JoinTask> taskClass,
			String[] targetNodes) {
		// An empty variables set is passed, so the join declares no correlation variables.
		super(cluster, traitSet, left, right, condition, new HashSet<>(0), joinType);
		this.taskClass = Objects.requireNonNull(taskClass);
		this.targetNodes = Objects.requireNonNull(targetNodes);
	}
	
	/**
	 * Replaces the row type Calcite would otherwise derive from the inputs; the projection mapping
	 * in createActionRequest keeps only the field names present in this type.
	 */
	public void setRowType(RelDataType rowType) {
		this.rowType = rowType;
	}
	
	public DeweyPathNode getLeftRel() {
		return (DeweyPathNode) super.getLeft();
	}
	
	public DeweyPathNode getRightRel() {
		return (DeweyPathNode) super.getRight();
	}
	
	public final String getLeftJoinFieldName() {
		final RexCall condition = (RexCall) getCondition();
		// Operand 0 of the condition references the left input, so its index is used without any
		// offset.
		return getLeftRel().getRowType().getFieldNames().get(((RexInputRef)(condition.getOperands().get(0))).getIndex());
	}
	
	public final String getRightJoinFieldName() {
		final RexCall condition = (RexCall) getCondition();
		// right side references are offset by the number of left fields
		return getRightRel().getRowType().getFieldNames().get(((RexInputRef)(condition.getOperands().get(1))).getIndex() - getLeftRel().getRowType().getFieldList().size());
	}

	@Override
	public Optional<DataId> getDataOutputId() {
		// The output id is rebuilt on every call from the current row type and both input ids, so
		// equal row types and equal input ids give equal ids.
		return Optional.of(new DistributedJoinDataId(getRowType(),getLeftRel().getDataOutputId().get(),getRightRel().getDataOutputId().get()));
	}

	@Override
	public ActionRequestBuilder createActionRequest(PlannerServices plannerServices, RequestContext requestContext,
			TaskId plannerTaskId) {
		JoinRequestBuilder builder = new JoinRequestBuilder(plannerServices.getClient(),targetNodes);
		builder.setTaskClass(taskClass);
		builder.setJobId(requestContext.getJobId());
		builder.setParentTaskId(plannerTaskId);
		DataId leftDataInput = getLeftRel().getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a left data input"));
		builder.setLeftInput(leftDataInput);
		DataId rightDataInput = getRightRel().getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a right data input"));		
		builder.setRightInput(rightDataInput);
		DataId dataOutputId = getDataOutputId().orElseThrow(() -> new PlannerException("This relation expects a data output identifier"));
		builder.setDataOutputId(dataOutputId);
		//Join condition, only equi join is supported
		if(!JoinUtils.isEquiJoin(this)) {
			throw new IllegalArgumentException("Only equi-join are supported");
		}
		List<RexNode> operands = ((RexCall) getCondition()).getOperands();
		// A condition that passes isEquiJoin but does not have exactly two operands is still
		// refused, since a single left/right field pair is sent below.
		if(operands.size() != 2) {
			throw new IllegalArgumentException("Only equi-join are supported");
		}
		// The condition is sent as EQ with the left field index and the right field index relative
		// to the right input.
		int leftJoinIndex = ((RexInputRef) operands.get(0)).getIndex();
		// Example: with a three-field left input and a condition on $1 = $4, the request carries
		// left index 1 and right index 1.
		int rightJoinIndex = ((RexInputRef) operands.get(1)).getIndex() - getLeftRel().getRowType().getFieldList().size();
		builder.addJoinCondition(new JoinCondition(Operator.EQ, leftJoinIndex, rightJoinIndex));
		//Mapping, keep the left and right fields that are present in the join rowtype
		Set<String> joinRowFieldNames = new HashSet<>(getRowType().getFieldNames());
		List<RelDataTypeField> leftFields = getLeftRel().getRowType().getFieldList();
		// Right indices are shifted by the left field count so the mapping addresses the
		// concatenated row. Example: left [a,b,c], right [d,e] and a join row type with {a,c,e}
		// give [0,2,4].
		int[] projMapping = IntStream.concat(leftFields.stream()
				.filter(f -> joinRowFieldNames.contains(f.getName()))
				.mapToInt( f -> f.getIndex()),
				getRightRel().getRowType().getFieldList().stream()
				.filter(f -> joinRowFieldNames.contains(f.getName()))
				.mapToInt( f -> f.getIndex())
				.map(i -> i+leftFields.size()))				 
				.toArray();
		builder.setProjectionMapping(projMapping);
		//The task targets the search shards of the left input
		List<SearchLock.LockedShard> targetSearchShards = getLeftRel().getTaskNode().getRightRel().getSearchShards();
		builder.setShardTask(new ShardTaskBuilder().setShards(targetSearchShards));
		// Headers from the incoming request context are carried on the join request.
		builder.setRequestHeaders(requestContext.getHeaders());
		return builder;
	}
	
	@Override
	public abstract RelOptCost computeSelfCost(RelOptPlanner planner, MetadataQuery mq);
	
	@Override
	public ProjectField[] getProjectFields() {
		return getRowType().getFieldList().stream().map(PhysicalColumn::new).toArray(ProjectField[]::new);
	}
	
	@Override
	public void bindInput(ElasticsearchRel rel) {
	}
	
	@Override
	public RelNode getRight() {
		// Returns the same input the typed getter returns, so Calcite and the planner see
		// identical objects.
		return getRightRel();
	}
	
	@Override
	public RelNode getLeft() {
		return getLeftRel();
	}

	
	/**
	 * Data id of a join output; equality, hashing, the key and serialization all combine the row
	 * schema with the two input ids.
	 */
	public static final class DistributedJoinDataId extends RowSchema{
		public static final String writeableName = "distributed_join_data_id";
		
		private final DataId leftInput;
		private final DataId rightInput;
	
		
		public DistributedJoinDataId(RelDataType rowType,
				DataId leftInput,
				DataId rightInput) {
			super(rowType);		
			this.leftInput = leftInput;
			this.rightInput = rightInput ;
		}

		public DistributedJoinDataId(StreamInput in) throws IOException {
			super(in);
			// Reads in the order writeTo writes: row schema, then left id, then right id.
			this.leftInput = in.readNamedWriteable(DataId.class);
			this.rightInput = in.readNamedWriteable(DataId.class);
		}



		@Override
		public String getDataIdKey() {
			StringBuilder builder = new StringBuilder();
			// Builds the key from hash codes of the column names, the column types and both input
			// ids joined by '-', giving a shape like "h1-h2-h3-h4"; a null input id contributes 0.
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
		public String describe() {
			return String.format("DistributedJoinDataId(%s, left=%s, right=%s)",super.describe(),
					leftInput == null ? null : leftInput.describe(),
					rightInput == null ? null : rightInput.describe());
		}
		
		@Override
		public boolean equals(Object other) {
			// The superclass check runs first, so differing schemas return false before the input
			// ids are compared.
			if(!super.equals(other)) {
				return false;
			}
			if(other == null || !(other instanceof DistributedJoinDataId)) {
				return false;
			}
			DistributedJoinDataId that = (DistributedJoinDataId) other;
			return Objects.equals(leftInput, that.leftInput) && Objects.equals(rightInput, that.rightInput);
		}
		
		@Override
		public int hashCode() {
			int hashcode = super.hashCode();
			// Mixes the schema hash with both input ids, matching the fields that equals compares.
			hashcode = 31 * hashcode + Objects.hash(leftInput,rightInput);
			return hashcode;
		}
		
		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			// Write order must stay in step with the StreamInput constructor.
			out.writeNamedWriteable(leftInput);
			out.writeNamedWriteable(rightInput);
		}

		@Override
		public String getWriteableName() {
			return writeableName;
		}
	
		
	}
	

}
