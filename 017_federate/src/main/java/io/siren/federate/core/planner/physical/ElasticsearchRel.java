/*
 * Defines what every physical Elasticsearch plan node provides: its projected fields, a request
 * builder, an optional output data ID, and cost and row count estimates taken from a statistics
 * query. Each node carries the ELASTICSEARCH calling convention, and turning a node into a task
 * node is left to the implementor.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.prune.TaskNode;
import io.siren.federate.core.planner.schema.FieldType;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import java.util.Optional;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.action.ActionRequestBuilder;

public interface ElasticsearchRel extends RelNode {
    Convention CONVENTION = new Convention.Impl("ELASTICSEARCH", ElasticsearchRel.class);

    PhysicalField[] getFields();

    default TaskNode implement(PhysicalImplementor implementor) {
        return implementor.implement(this);
    }

    void setInput(ElasticsearchRel input);

    ActionRequestBuilder toRequestBuilder(PhysicalImplementor implementor);

    /**
     * Empty by default, meaning the node exposes no output data for other nodes to read.
     */
    default Optional<DataId> getDataOutputId() {
        return Optional.empty();
    }

    RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery mq);

    double estimateRowCount(StatisticsQuery mq);

    /**
     * Finds the field by exact name in the row type and returns its Java class. The cast assumes
     * the field type is a JavaType, and a name that is not in the row type raises a
     * PlannerException.
     */
    default Class<? extends FieldType> getFieldType(String fieldName) {
        RelDataTypeFactoryImpl.JavaType javaType = (RelDataTypeFactoryImpl.JavaType) getRowType().getFieldList().stream()
                .filter(field -> field.getName().equals(fieldName))
                .findAny()
                .map(RelDataTypeField::getType)
                .orElseThrow(() -> new PlannerException("Unable to find type of field " + fieldName));
        return javaType.getJavaClass();
    }
}
