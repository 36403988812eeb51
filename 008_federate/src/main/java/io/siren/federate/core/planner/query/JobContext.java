/*
 * Holds one job's task, request executor, executor service and resource manager as passed in, and
 * builds a JoinStageRegistry and a ClientAdapter from that same executor service, so all three
 * share one ExecutorService. Each getter returns the same instance for the life of the context.
 */
package io.siren.federate.core.planner.query;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.planner.report.RequestExecutor;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.query.logical.ClientAdapter;
import io.siren.federate.core.planner.stage.JoinStageRegistry;

import java.util.concurrent.ExecutorService;

import org.elasticsearch.client.internal.Client;

/**
 * JobContext represents the execution context of a single job. It is a container for sharing all resources used by a job across all query
 * planning and execution phases.
 */
public class JobContext {
    private final CancellableTask2 task;
    private final RequestExecutor taskLimiter;
    private final ExecutorService executor;
    private final JoinStageRegistry scheduler;
    private final ResourceManager resourceBlackboard;
    private final ClientAdapter clientAdapter;

    public JobContext(CancellableTask2 task,
                      RequestExecutor concurrentTaskLimiter,
                      ExecutorService executorService,
                      ResourceManager resourceManagementBlackboard,
                      Client client) {
        this.task = task;
        this.taskLimiter = concurrentTaskLimiter;
        this.executor = executorService;
        // The registry is created per context, so each job gets its own instance.
        this.scheduler = new JoinStageRegistry(executorService);
        this.resourceBlackboard = resourceManagementBlackboard;
        // The given client is wrapped together with the same executor service, and the raw Client
        // is not kept as a field.
        this.clientAdapter = new ClientAdapter(client, executorService);
    }

    public JoinStageRegistry getScheduler() {
        return scheduler;
    }

    public CancellableTask2 getTask() {
        return task;
    }

    public RequestExecutor getTaskLimiter() {
        return taskLimiter;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ResourceManager getResourceBlackboard() {
        return resourceBlackboard;
    }

    public ClientAdapter getClientAdapter() {
        return clientAdapter;
    }
}
