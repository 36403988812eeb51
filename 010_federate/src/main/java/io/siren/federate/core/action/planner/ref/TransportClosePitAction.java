/*
 * Transport action that closes a planner point-in-time by passing the request to
 * PlannerService.closePit. Local calls and calls from other nodes go through the same service
 * method.
 */
package io.siren.federate.core.action.planner.ref;

import io.siren.federate.core.action.planner.PlannerTask;
import io.siren.federate.core.action.planner.PlannerTransportAction;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.ChannelActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportClosePitAction extends PlannerTransportAction<ClosePitRequest, ClosePitResponse> {
  @Inject
  public TransportClosePitAction(
      TransportService transportService,
      ActionFilters actionFilters,
      LicenseService licenseService,
      PlannerService plannerService) {
    super(ClosePitAction.ACTION_NAME, actionFilters, transportService, licenseService, plannerService);

    // Registers a node-to-node handler under the same action name on the "federate.planner"
    // executor. It decodes with ClosePitRequest::new and replies through the channel. The task is
    // cast to PlannerTask, so it must be one.
    transportService.registerRequestHandler(
        this.actionName,
        transportService.getThreadPool().executor("federate.planner"),
        ClosePitRequest::new,
        (request, channel, task) ->
            plannerService.closePit(
                request, (PlannerTask) task, new ChannelActionListener(channel))
    );
  }

  @Override
  protected void doExecute(Task task, ClosePitRequest request, ActionListener<ClosePitResponse> listener) {
    plannerService.closePit(request, (PlannerTask) task, listener);
  }
}
