/*
 * Serves the planner search action name in two ways. Local calls go through the license check in
 * the base class and then executeAction. Requests from other nodes go through a transport handler
 * that is registered on the federate.planner executor and decoded with SinglePlannerRequest's
 * stream constructor.
 */
package io.siren.federate.core.action.planner;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.ChannelActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Handles planner search requests. Both the local path and the transport path hand the request to
 * PlannerService.executeRequest.
 */
public class PlannerSearchAction extends AbstractPlannerAction<SinglePlannerRequest, PlannerResponse> {

    @Inject
    public PlannerSearchAction(TransportService transportService, ActionFilters actionFilters,
                               LicenseService licenseService, PlannerService plannerService) {
        super("indices:data/read/federate/planner/search", actionFilters,
                transportService, licenseService, plannerService);
        // The handler runs on the federate.planner thread pool, not on the caller's thread. It
        // casts the incoming task to CancellableTask2, as executeAction does, and
        // ChannelActionListener writes the PlannerResponse or the failure back to the sending
        // node.
        transportService.registerRequestHandler(actionName, transportService.getThreadPool().executor("federate.planner"),
                SinglePlannerRequest::new, (request, channel, task) -> plannerService.executeRequest(request, (CancellableTask2) task,
                        new ChannelActionListener<>(channel)));
    }

    @Override
    protected void executeAction(Task task, SinglePlannerRequest request, ActionListener<PlannerResponse> listener) {
        // The task must be a CancellableTask2, or the cast throws ClassCastException.
        plannerService.executeRequest(request, (CancellableTask2) task, listener);
    }

}
