/*
 * Closes a point-in-time reference through PlannerService.executeReference. Local calls reach it
 * through doExecute and executeAction, and calls from other nodes reach it through a transport
 * handler on the federate.planner executor. Both paths pass the task on as CancellableTask2 and
 * forward the listener, so ClosePitResponse comes straight from the planner.
 */
package io.siren.federate.core.action.planner.ref;

import io.siren.federate.core.action.planner.AbstractPlannerAction;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.ChannelActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class PitClosePlannerAction extends AbstractPlannerAction<ClosePitRequest, ClosePitResponse> {

    @Inject
    public PitClosePlannerAction(TransportService transportService, ActionFilters actionFilters,
                                 LicenseService licenseService, PlannerService plannerService) {
        super("indices:data/read/federate/pit/close", actionFilters,
                transportService, licenseService, plannerService);
        // Transport requests call executeReference directly and do not pass through doExecute, so the
        // license validator only runs for locally executed requests.
        transportService.registerRequestHandler(actionName, transportService.getThreadPool().executor("federate.planner"),
                ClosePitRequest::new, (request, channel, task) -> plannerService.executeReference(request, (CancellableTask2) task,
                        new ChannelActionListener<>(channel)));
    }

    @Override
    protected void executeAction(Task task, ClosePitRequest request, ActionListener<ClosePitResponse> listener) {
        // The task must be a CancellableTask2, or the cast throws ClassCastException.
        plannerService.executeReference(request, (CancellableTask2) task, listener);
    }

}
