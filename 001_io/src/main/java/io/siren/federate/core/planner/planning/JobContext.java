/*
 * Bundles the services one planning job shares: its cancellable task, request limiter, executor
 * service and resource manager, as given by the caller. The constructor also builds a
 * JoinStageRegistry and a ClientAdapter on top of that same executor. All fields are final and set
 * once, so every getter returns the same instance for the life of the context.
 */
package io.siren.federate.core.planner.planning;

import io.siren.federate.core.action.planner.CancellableTask2;
import io.siren.federate.core.planner.lock.ResourceManager;
import io.siren.federate.core.planner.query.logical.ClientAdapter;
import io.siren.federate.core.planner.report.RequestExecutor;
import io.siren.federate.core.planner.stage.JoinStageRegistry;

import java.util.concurrent.ExecutorService;

import org.elasticsearch.client.internal.Client;

public class JobContext {

    private final CancellableTask2 task;
    private final RequestExecutor taskLimiter;
    private final ExecutorService executorService;
    private final JoinStageRegistry stageExecutorPool;
    private final ResourceManager resourceBlackboard;
    private final ClientAdapter dispatcher;

    public JobContext(CancellableTask2 task,
                      RequestExecutor concurrentTaskLimiter,
                      ExecutorService executorService,
                      ResourceManager resourceManagementBlackboard,
                      Client client) {
        this.task = task;
        this.taskLimiter = concurrentTaskLimiter;
        this.executorService = executorService;
        // The stage registry and the client adapter both receive the executor passed in, so work
        // submitted through either runs on that one pool.
        this.stageExecutorPool = new JoinStageRegistry(executorService);
        this.resourceBlackboard = resourceManagementBlackboard;
        this.dispatcher = new ClientAdapter(client, executorService);
    }

    public JoinStageRegistry getStageExecutorPool() {
        return stageExecutorPool;
    }

    public CancellableTask2 getTask() {
        return task;
    }

    public RequestExecutor getTaskLimiter() {
        return taskLimiter;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ResourceManager getResourceBlackboard() {
        return resourceBlackboard;
    }

    public ClientAdapter getDispatcher() {
        return dispatcher;
    }
}
