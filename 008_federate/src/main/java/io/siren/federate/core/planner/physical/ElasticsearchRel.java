package io.siren.federate.core.planner.physical;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.execution.task.TaskNode;
import io.siren.federate.core.planner.statistics.StatisticsMetadata;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.action.ActionRequestBuilder;

/**
 * Distributed rel.
 */
public interface ElasticsearchRel extends RelNode {
    /**
     * {@link org.apache.calcite.plan.Convention} for Elasticsearch internal relational operations.
     */
    Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

    // returns the project nodes of the current relation
    ProjectField[] createFieldNodes();

    /**
     * Converts the relation into a task node and its children
     *
     * @param implementor The task converter
     * @return The task node for this relation
     */
    default TaskNode implement(TaskTreeBuilder implementor) {
        // Goes through the builder so that relations with equal data output ids share one task
        // node.
        return implementor.toTaskNode(this);
    }

    /**
     * Updates a relation to include the given input
     *
     * @param rel Relation to include as an input
     */
    void addInput(ElasticsearchRel rel);

    /**
     * Builds a request that corresponds to the current relation
     *
     * @return The built request
     */
    ActionRequestBuilder buildRequest(PlannerContext esContext, RequestContext reqContext);

    /**
     * Returns the identifier of the data output. This id must be unique to make
     * it possible to identify duplicate relations within the query plan tree.
     * 
     * @return the identifier of the data output.
     */
    Optional<DataId> getDataOutputId();

    RelOptCost computeSelfCost2(RelOptPlanner planner, StatisticsMetadata metadata);

    double estimateRowCount(StatisticsMetadata metadata);

    /**
     * Looks the field up in this relation's own row type.
     */
    default RelDataType getFieldType(String fieldName) {
        return findFieldType(getRowType(), fieldName);
    }

    /**
     * Matches the name exactly, case included. If several fields share the name, any one of them
     * may be returned. A missing field throws PlannerException.
     */
    default RelDataType findFieldType(RelDataType relDataType, String fieldName) {
        return relDataType.getFieldList().stream()
                .filter(f -> f.getName().equals(fieldName))
                .findAny()
                .orElseThrow(() -> new PlannerException("Unable to find type of field " + fieldName))
                .getType();
    }
}
