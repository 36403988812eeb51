/*
 * Runs a single search request. The request is planned and its task node pruned on the shared
 * planner, and the pruned task node is then given, together with the planner report, to a
 * SingleSearchResponse for the listener. Any failure along the way is unwrapped and sent to
 * onFailure. The planner is closed once the listener has been notified, whatever the outcome.
 */
package io.siren.federate.core.planner.job;

import io.siren.federate.core.action.search.SearchJobTask;
import io.siren.federate.core.action.search.SingleSearchRequest;
import io.siren.federate.core.action.search.SingleSearchResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.util.ExceptionUtil;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.Priority;

public class SingleSearchJob extends AbstractSearchJob<SingleSearchRequest, SingleSearchResponse> {

    public SingleSearchJob(final SingleSearchRequest request,
                           final SearchJobTask task,
                           final ActionListener<SingleSearchResponse> listener,
                           final ExecutorService executorService,
                           final OptimizerStatsCache optimizerStatsCacheService,
                           final PlannerContext esContext,
                           final Logger logger) {
        super(request, task, listener, executorService, optimizerStatsCacheService, esContext, logger);
    }

    /**
     * The priority is IMMEDIATE whatever the request contains; nothing is parsed to choose it.
     */
    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }

    @Override
    public void run() {
        final SingleSearchRequest request = getRequest();
        final ActionListener<SingleSearchResponse> listener = getListener();

        final PlannerReport plannerReport = new PlannerReport();

        // Pruning starts only after planning succeeds; a planning failure skips pruning and
        // reaches the completion handler as throwable.
        planRequest(request.getSearchRequest(), planner, plannerReport).thenComposeAsync(
                    taskNode -> prepareTask(planner, taskNode, plannerReport),
                    executor)
                .whenCompleteAsync((taskNode, throwable) -> {
                    if (throwable == null) {
                        // An exception while building the response or inside onResponse is
                        // reported through onFailure instead of being lost in the future chain.
                        try {
                            final SingleSearchResponse rsp = new SingleSearchResponse(
                                    taskNode,
                                    plannerReport,
                                    esContext.getClusterService().localNode());
                            listener.onResponse(rsp);
                        } catch (final Exception e) {
                            listener.onFailure(e);
                        }
                    } else {
                        // Removes the completion wrapper so the listener sees the original
                        // failure; a non-Exception Throwable is wrapped in a PlannerException.
                        final Throwable error = ExceptionUtil.unwrapCompletion(throwable);

                        listener.onFailure((error instanceof Exception) ? (Exception) error : new PlannerException(
                                "Unexpected Error caught",
                                error));
                    }
                }, executor).whenCompleteAsync((aVoid, t) -> {
                    // Runs after the listener has been notified, on success or on failure.
                    planner.close();
                }, executor);
    }
}
