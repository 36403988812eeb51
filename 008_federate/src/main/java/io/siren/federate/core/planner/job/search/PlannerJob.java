/*
 * Base class for planner jobs. The constructor builds one SearchPlanner per job, backed by a new
 * ResourceManager and a JobContext that holds the task, the default request executor, the executor
 * service and the cluster client. run() records when execution begins and then hands over to the
 * subclass's doRun(), which drives the planner and answers the listener. startTime is taken when
 * the job is built, so a response can tell time spent waiting from time spent running.
 */
package io.siren.federate.core.planner.job.search;

import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.query.SearchPlanner;
import io.siren.federate.core.planner.report.ExecutionMonitor;
import io.siren.federate.core.planner.report.RequestExecutor;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.execution.job.Job;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;

public abstract class PlannerJob<Request extends PlannerRequest, Response extends ActionResponse> implements Job {
	
	private final Request request;
    private final ActionListener<Response> listener;
    
	protected final SearchPlanner planner;
	
	protected final ExecutorService executor;
	protected final CancellableTask2 task;
	protected final PlannerContext esContext;
	protected final Logger logger;
	
	protected final ResourceManager jobContext;
	protected RequestExecutor taskLimiter;
	
	protected final long startTime = System.currentTimeMillis();
	protected long runStartTime;

	protected abstract void doRun();
	
	public PlannerJob(Request request, CancellableTask2 task, ActionListener<Response> listener,
			ExecutorService executorService, PlannerContext esContext, Logger logger) {
		this.request = request;
		this.task = task;
		this.listener = listener;
		this.esContext = esContext;
		this.logger = logger;
		this.jobContext = new ResourceManager();
		// The planner's context uses RequestExecutor.DEFAULT; a limiter passed later to
		// setTaskLimiter only changes what getResourceUsage reports.
		var context = new JobContext(task, RequestExecutor.DEFAULT, executorService, jobContext, esContext.getClient());
		planner = new SearchPlanner(esContext, request.getRequestContext(), context);
		this.executor = executorService;
	}
	
	@Override
	public String getId() {
		return request.getRequestContext().getJobId();
	}
	
	public void setTaskLimiter(RequestExecutor concurrentTaskLimiter) {
		this.taskLimiter = concurrentTaskLimiter;	
	}
	
	/**
	 * Returns null until setTaskLimiter has been called.
	 */
	@Override
	public ExecutionMonitor getResourceUsage() {
		return taskLimiter;
	}
	
	protected ActionListener<Response> getListener() {
		return listener;
	}

	protected Request getRequest() {
		return request;
	}

	/**
	 * Final so that every subclass gets runStartTime set before its doRun starts.
	 */
	@Override
	public final void run() {	    
		runStartTime = System.currentTimeMillis();
		doRun();
	}
	
}
