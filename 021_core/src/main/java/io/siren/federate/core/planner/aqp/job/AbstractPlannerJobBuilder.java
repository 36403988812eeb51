/*
 * Holds the shared inputs of a planner job and exposes chainable setters for them. Each setter
 * returns the concrete builder type through the self-referential JobBuilder parameter, so calls on
 * a subclass keep that subclass's type. Subclasses assign the request themselves and read these
 * protected fields when they construct a job. isDynamicSettingEnabled reads esContext, so
 * setEsContext must be called before it.
 */
package io.siren.federate.core.planner.aqp.job;

import io.siren.federate.core.action.planner.PlannerRequestHolder;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.PlannerSettings;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.CancellableTask;

public abstract class AbstractPlannerJobBuilder<JobBuilder extends AbstractPlannerJobBuilder<JobBuilder, Request, Response>,
        Request extends PlannerRequestHolder<Request>,
        Response extends ActionResponse> {
    protected Request request;
    protected CancellableTask task;
    protected ActionListener<Response> listener;
    protected ExecutorService executorService;
    protected PlannerServices esContext;
    protected Logger logger;

    public JobBuilder setTask(CancellableTask task) {
        this.task = task;
        // The unchecked cast is correct only when a subclass passes itself as JobBuilder, as
        // PlannerJobBuilder does.
        return (JobBuilder)this;
    }

    public JobBuilder setListener(final ActionListener<Response> listener) {
        this.listener = listener;
        return (JobBuilder)this;
    }

    public JobBuilder setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
        return (JobBuilder)this;
    }

    public JobBuilder setEsContext(PlannerServices esContext) {
        this.esContext = esContext;
        return (JobBuilder)this;
    }

    public JobBuilder setLogger(Logger logger) {
        this.logger = logger;
        return (JobBuilder)this;
    }

    /**
     * Reads the stagingForceUse planner setting. The cluster metadata settings are passed as the
     * primary source and the node's own settings as the fallback. A NullPointerException follows
     * if esContext was never set.
     */
    protected boolean isDynamicSettingEnabled() {
        Settings dynamicSettings = esContext.getClusterService().state().metadata().settings();
        Settings nodeSettings = esContext.getClusterService().getSettings();
        return PlannerSettings.stagingForceUse.get(dynamicSettings, nodeSettings);
    }



}
