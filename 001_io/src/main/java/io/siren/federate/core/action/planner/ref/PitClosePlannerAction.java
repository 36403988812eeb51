package io.siren.federate.core.action.planner.ref;

import io.siren.federate.core.action.planner.AbstractPlannerAction;
import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.license.FederateConfigService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.ChannelActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Closes a point in time through the planner. It has the same layout as the search action, but its
 * own action name and request types.
 */
public class PitClosePlannerAction extends AbstractPlannerAction<PitCloseRequest, PitCloseResponse> {

    @Inject
    public PitClosePlannerAction(TransportService transportService, ActionFilters actionFilters,
                                 FederateConfigService licenseService, PlannerService plannerService) {
        super("indices:data/read/federate/pit/close", actionFilters,
                transportService, licenseService, plannerService);
        // Transport requests call closePit directly and do not pass through doExecute, so the
        // license validator only runs for locally executed requests.
        transportService.registerRequestHandler(actionName, "federate.planner", PitCloseRequest::new,
                (request, channel, task) -> plannerService.closePit(request, (PlannerTask) task,
                        new ChannelActionListener<>(channel, actionName, request)));
    }

    @Override
    protected void executeAction(Task task, PitCloseRequest request, ActionListener<PitCloseResponse> listener) {
        // The task must be a PlannerTask, or the cast throws ClassCastException.
        plannerService.closePit(request, (PlannerTask) task, listener);
    }

}
