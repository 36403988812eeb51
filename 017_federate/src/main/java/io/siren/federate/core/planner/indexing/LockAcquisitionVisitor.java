package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.job.report.StageTimer;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Prepare the concrete indices used during a query execution.
 * This allows locks to be acquired only on the necessary
 * indices. No lock will be acquired on an index that is not truly
 * involved in query.
 */
public class LockAcquisitionVisitor implements PlanVisitor<Void> {
    private final IndexRegistry indexRegistry;
    private final StageTimer timeReport;

    public LockAcquisitionVisitor(IndexRegistry indexRegistry, StageTimer timeReport) {
        this.indexRegistry = indexRegistry;
        this.timeReport = timeReport;
    }

    /**
     * Registration happens in enter; visit returns null and adds nothing.
     */
    @Override
    public void enter(SearchPlanNode node) {
        registerIndices(node);
    }

    @Override
    public Void visit(SearchPlanNode node, List<Void> children) {
        return null;
    }

    @Override
    public void enter(GroupNode node) {
        registerIndices(node);
    }

    @Override
    public Void visit(GroupNode node, List<Void> children) {
        return null;
    }

    /**
     * Each concrete index is registered separately with the request's options and point in time.
     * An index repeated across nodes is registered again, and the registry decides how to share
     * its resources.
     */
    private void registerIndices(SearchPlanNode node) {
        SearchRequest searchRequest = node.getSearchRequest();
        for (String index: node.getConcreteIndices()) {
            indexRegistry.registerIndex(index, searchRequest.indicesOptions(), searchRequest.pointInTimeBuilder(), timeReport);
        }
    }
}
