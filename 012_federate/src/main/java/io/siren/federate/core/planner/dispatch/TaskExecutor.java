/*
 * Contract for sending task requests whose results arrive through a CompletableFuture, with start
 * and finish hooks and counters. NOOP sends directly; create caps running tasks at maxConcurrent.
 */
package io.siren.federate.core.planner.dispatch;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionRequestBuilder;

public interface TaskExecutor {

  TaskExecutor NOOP = new DirectTaskExecutor(TaskNode.logger);

  void submit(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> completableFuture);

  void onTaskStarted();

  void onTaskFinished();

  int getQueuedCount();

  int getRunningCount();

  static TaskExecutor create(final int maxConcurrent, final TaskLifecycleListener taskObserver) {
    return new ThrottledTaskExecutor(TaskNode.logger, maxConcurrent, taskObserver);
  }
}
