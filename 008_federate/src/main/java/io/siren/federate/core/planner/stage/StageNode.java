package io.siren.federate.core.planner.stage;

import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.plan.report.StageTimestampReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A stage of the execution of a search request with joins. A stage holds its part of the logical
 * plan, then the physical plan and the task tree built from it. The children are the stages whose
 * data this stage reads, so they run before it.
 */
public abstract class StageNode implements ToXContentObject {

    public enum State {
        CREATED,
        STARTED,
        FAILED,
        TERMINATED
    }

    private final List<StageNode> children = new ArrayList<>();
    private volatile State state = State.CREATED;
    private PlanNodeHolder planNodeHolder;
    private PlanRelWrapper planRelWrapper;
    private TaskNodeWrapper taskNodeWrapper;
    private StageTimestampReport statisticsReport;

    public abstract void accept(StageNodeVisitor visitor);

    /**
     * The plan nodes whose resources are released once this stage has run.
     */
    public abstract Set<RelNode> getRequiredNodes();

    public List<StageNode> getChildren() {
        return children;
    }

    public void addChild(StageNode child) {
        children.add(child);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public PlanNodeHolder getPlanNodeHolder() {
        return planNodeHolder;
    }

    public void setPlanNode(PlanNodeHolder planNodeHolder) {
        this.planNodeHolder = planNodeHolder;
    }

    public PlanRelWrapper getPlan() {
        return planRelWrapper;
    }

    public void setPlanRelWrapper(PlanRelWrapper planRelWrapper) {
        this.planRelWrapper = planRelWrapper;
    }

    public TaskNodeWrapper getTaskNodeWrapper() {
        return taskNodeWrapper;
    }

    public void setTaskNodeWrapper(TaskNodeWrapper taskNodeWrapper) {
        this.taskNodeWrapper = taskNodeWrapper;
    }

    /**
     * The timings of the evaluation of this stage, set by its evaluator.
     */
    public void setStatisticsReport(StageTimestampReport statisticsReport) {
        this.statisticsReport = statisticsReport;
    }

    public StageTimestampReport getStatisticsReport() {
        return statisticsReport;
    }

    /**
     * Writes the type, state, plan and timings of this stage, then its child stages.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("type", getClass().getSimpleName());
        builder.field("state", state.name());
        if (planRelWrapper != null) {
            builder.field("plan", planRelWrapper.getRelNode().toString());
        } else if (planNodeHolder != null) {
            builder.field("plan", planNodeHolder.toString());
        }
        if (statisticsReport != null) {
            statisticsReport.toXContent(builder, params);
        }
        builder.startArray("children");
        for (StageNode child : children) {
            child.toXContent(builder, params);
        }
        builder.endArray();
        return builder.endObject();
    }

    /**
     * Identifies the data that the physical plan of this stage produces. Only a planned stage whose
     * physical plan produces data has one.
     */
    public PhysicalDataSignature getPhysicalSignature() {
        return planRelWrapper.getRelNode().physicalSignature()
                .orElseThrow(() -> new IllegalStateException("Stage " + this + " has no physical signature"));
    }

    /**
     * The data produced by the child stages, which this stage reads.
     */
    public Set<PhysicalDataSignature> getPhysicalDataSignatures() {
        return children.stream().map(StageNode::getPhysicalSignature).collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + planNodeHolder + "]";
    }
}
