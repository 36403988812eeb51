package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.execution.task.TaskLimiter;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.statistics.MetadataQuery;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.tasks.TaskId;

/**
 * Calcite RelNode representing Elasticsearch as data source
 */
public interface ElasticsearchRel extends RelNode {

	/**
	 * Calcite convention that marks nodes implemented as Elasticsearch tasks.
	 */
	Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

	/**
	 * Returns all fields defining the output of this step
	 */
	ProjectField[] getProjectFields();

	/**
	 * Recursively implement the task tree
	 */
	default TaskNode implement(TaskTreeBuilder implementor, TaskId plannerTaskId,
			TaskLimiter concurrentTaskLimiter) {
		// Goes through the builder so that relations sharing a data output reuse one task node.
		return implementor.buildTask(this, plannerTaskId, concurrentTaskLimiter);
	}

	/**
	 * Connect two relations together
	 */
	void bindInput(ElasticsearchRel rel);

	/**
	 * Action request for the task node
	 */
	ActionRequestBuilder createActionRequest(PlannerServices plannerServices, RequestContext requestContext,
			TaskId plannerTaskId);

	/**
	 * When this is empty the relation never shares a task node in TaskTreeBuilder.
	 * ElasticsearchJoin requires both of its inputs to provide a value.
	 */
	Optional<DataId> getDataOutputId();

	/**
	 * Cost of executing this step
	 * 
	 * @param mq additional metadata
	 */
	RelOptCost computeSelfCost(RelOptPlanner planner, MetadataQuery mq);

	/**
	 * Estimate the cost of executing the task
	 */
	double estimateCost(MetadataQuery mq);

	default RelDataType getFieldType(String fieldName) {
		return findFieldType(getRowType(), fieldName);
	}

	default RelDataType findFieldType(RelDataType relDataType, String fieldName) {
		// Matches on exact name. If several fields match, any one may be returned. When none
		// match, PlannerException is thrown.
		return relDataType.getFieldList().stream()
				.filter(f -> f.getName().equals(fieldName))
				.findAny()
				.orElseThrow(() -> new PlannerException("Unable to find type of field " + fieldName))
				.getType();
	}

}
