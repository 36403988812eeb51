/*
 * Base class for transport actions that hand work to the shared PlannerService. Each request that
 * reaches doExecute first passes every validator in a fixed array, which holds only a license
 * check, and then goes to the subclass's executeAction with the same task and listener. Subclasses
 * reach the planner through the protected plannerService field.
 */
package io.siren.federate.core.action.planner;

import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.execution.job.LicenseValidator;
import io.siren.federate.core.planner.execution.job.PlannerJobValidator;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.TransportAction;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractPlannerAction<Request extends ActionRequest, Response extends ActionResponse> extends TransportAction<Request, Response> {

    protected final PlannerService plannerService;
    private final PlannerJobValidator[] validators;

    protected AbstractPlannerAction(String actionName,
                                    ActionFilters actionFilters,
                                    TransportService transportService,
                                    LicenseService licenseService,
                                    PlannerService plannerService) {
        super(actionName, actionFilters, transportService.getTaskManager());
        this.plannerService = plannerService;
        // The array is built once per action instance. It wraps the injected license service in a
        // single LicenseValidator, so every request through doExecute sees the same validator
        // object.
        this.validators = new PlannerJobValidator[] { new LicenseValidator(licenseService) };
    }

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        for (PlannerJobValidator validation : validators) { //fail fast in case of a check failure
            // validate returns nothing, so a failing check can stop the request only by throwing.
            // That exception leaves doExecute before executeAction runs, and this method does not
            // notify the listener.
            validation.validate(request);
        }
        executeAction(task, request, listener);
    }

    /**
     * Receives the task and listener unchanged from doExecute, and only after every validator has
     * returned normally.
     */
    protected abstract void executeAction(Task task, Request request, ActionListener<Response> listener);
}
