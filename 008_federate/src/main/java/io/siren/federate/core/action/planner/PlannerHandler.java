package io.siren.federate.core.action.planner;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Explains the plan of a search request through the planner service, without running it.
 */
public class PlannerHandler extends PlannerTransportAction<ExplainRequest, ExplainResponse> {

    @Inject
    public PlannerHandler(TransportService transportService, ActionFilters actionFilters, LicenseService licenseService,
                          PlannerService plannerService) {
        super(PlannerActionGroup.NAME, actionFilters, transportService, licenseService, plannerService);
    }

    @Override
    protected void executeRequest(Task task, ExplainRequest request, ActionListener<ExplainResponse> listener) {
        // The task is a CancellableTask2: PlannerRequest creates one.
        plannerService.executeQuery(request, (CancellableTask2) task, listener);
    }
}
