package io.siren.federate.core.action.planner;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Runs the searches of a multi planner request in one job, through the planner service.
 */
public class TransportPlannerMultiSearchAction extends PlannerTransportAction<MultiPlannerRequest, MultiPlannerResponse> {

    @Inject
    public TransportPlannerMultiSearchAction(TransportService transportService, ActionFilters actionFilters,
                                             LicenseService licenseService, PlannerService plannerService) {
        super(PlannerMultiSearchAction.NAME, actionFilters, transportService, licenseService, plannerService);
    }

    @Override
    protected void executeRequest(Task task, MultiPlannerRequest request, ActionListener<MultiPlannerResponse> listener) {
        // The task is a CancellableTask2: PlannerRequest creates one.
        plannerService.executeFeatureRequest(request, (CancellableTask2) task, listener);
    }
}
