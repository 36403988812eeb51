/*
 * Sends each submitted request straight away, with no queue, and turns the Elasticsearch listener
 * callbacks into completion of the caller's future with a TaskResult holding the response and its
 * start and end times. onTaskStarted and onTaskFinished bracket every request, including one where
 * execute itself throws. They are empty here and act as hooks for a subclass to track concurrency,
 * and the queued and running counts stay at zero.
 */
package io.siren.federate.core.planner.dispatch;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.slf4j.Logger;

class DirectTaskExecutor implements TaskExecutor {
  private final Logger logger;

  DirectTaskExecutor(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void submit(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
    onTaskStarted();

    final long startTimestamp = System.currentTimeMillis();
    logger.debug("Execute task node request: {}", requestBuilder.request().toString());
    try {
      requestBuilder.execute(new ActionListener<ActionResponse>() {
        @Override
        public void onResponse(ActionResponse actionResponse) {
          onTaskFinished();
          // The finish hook runs before the future is touched, and a future that has already
          // failed is left as it is.
          if (!actionFuture.isCompletedExceptionally()) {
            actionFuture.complete(new TaskNode.TaskResult(actionResponse, startTimestamp, System.currentTimeMillis()));
          }
        }

        @Override
        public void onFailure(Exception e) {
          onTaskFinished();
          if (!actionFuture.isCompletedExceptionally()) {
            actionFuture.completeExceptionally(e);
          }
        }
      });
    } catch (Throwable t) {
      // Handles execute throwing before any listener can fire; the throwable is wrapped in a
      // TaskFailureException that lists it as the single failure.
      onTaskFinished();
      if (!actionFuture.isCompletedExceptionally()) {
        actionFuture.completeExceptionally(
          new TaskFailureException(Collections.singletonList(t), "Execution of task node failed", t)
        );
      }
    }
  }

  @Override
  public void onTaskStarted() {
  }

  @Override
  public void onTaskFinished() {
  }

  @Override
  public int getQueuedCount() {
    return 0;
  }

  @Override
  public int getRunningCount() {
    return 0;
  }
}
