package io.siren.federate.core.action.planner;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.execution.job.LicenseCheckInterceptor;
import io.siren.federate.core.planner.execution.job.RequestInterceptor;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.TransportAction;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Base for planner actions. Each request first passes through the interceptors, then runs on the
 * "federate.planner" executor rather than the caller's thread.
 */
public abstract class PlannerTransportAction<Request extends ActionRequest, Response extends ActionResponse>
                              extends TransportAction<Request, Response> {

    protected final ExecutorService executor;
    protected final PlannerService plannerService;
    private final List<RequestInterceptor> jobs;

    protected PlannerTransportAction(String actionName, ActionFilters actionFilters, TransportService transportService, LicenseService licenseService,
                                     PlannerService plannerService) {
        super(actionName, actionFilters, transportService.getTaskManager());
        this.plannerService = plannerService;
        this.executor = transportService.getThreadPool().executor("federate.planner");
        // The license check is the only interceptor, and this one instance is shared by every
        // request this action handles.
        jobs = List.of(new LicenseCheckInterceptor(licenseService, executor));
    }

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        // Interceptors run on the calling thread before the request is handed to the planner executor
        jobs.forEach(v -> v.intercept(request));

        // The returned future is discarded, so anything executeRequest throws must reach the listener
        // here; otherwise the future would hold the error and the caller would never get a reply.
        CompletableFuture.runAsync(() -> {
            try {
                executeRequest(task, request, listener);
            } catch (Exception e) {
                listener.onFailure(e);
            }

        }, executor);
    }

    protected abstract void executeRequest(Task task, Request request, ActionListener<Response> listener);


}
