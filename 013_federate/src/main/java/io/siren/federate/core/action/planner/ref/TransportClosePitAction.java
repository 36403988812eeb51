/*
 * Executes close point in time requests by handing them to the planner service. Local calls come
 * in through executeRequest from the base planner transport action, and the constructor adds a
 * transport handler on the federate.planner executor for the same action name. Both paths end in
 * plannerService.executeReference with the request, its ClosePitTask and a listener.
 */
package io.siren.federate.core.action.planner.ref;

import io.siren.federate.core.action.planner.ClosePitTask;
import io.siren.federate.core.action.planner.PlannerTransportAction;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.ChannelActionListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportClosePitAction
        extends PlannerTransportAction<ClosePitRequest, ClosePitResponse> {

    @Inject
    public TransportClosePitAction(
            TransportService transportService,
            ActionFilters actionFilters,
            LicenseService licenseService,
            PlannerService plannerService) {
        // The base class receives the license and planner services; plannerService is the one both
        // request paths below call.
        super(ClosePitAction.ACTION_NAME, actionFilters, transportService, licenseService, plannerService);
        // Also registers a transport handler under the same action name, so requests arriving from
        // other nodes reach plannerService.executeReference. The reply goes back through the transport
        // channel. The cast to ClosePitTask holds because ClosePitRequest.createTask always
        // creates one.
        transportService.registerRequestHandler(
                actionName,
                transportService.getThreadPool().executor("federate.planner"),
                ClosePitRequest::new,
                (request, channel, task) ->
                        plannerService.executeReference(
                                request,
                                (ClosePitTask) task,
                                new ChannelActionListener<>(channel))
        );
    }

    @Override
    protected void executeRequest(Task task, ClosePitRequest request, ActionListener<ClosePitResponse> listener) {
        // The cast relies on the task having been made by ClosePitRequest.createTask, and the
        // caller's listener is passed on unchanged.
        plannerService.executeReference(request, (ClosePitTask) task, listener);
    }
}
