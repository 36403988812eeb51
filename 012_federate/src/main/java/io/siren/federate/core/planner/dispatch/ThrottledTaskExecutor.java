/*
 * Caps how many requests run at once by queueing every submission and passing a task to the
 * inherited direct submit only while the active count is below maxConcurrent. The count rises when
 * a task leaves the queue and falls in the finish hook, which the parent calls once per request on
 * response, failure or a synchronous throw. Each finish then tries to start the next queued task,
 * and the observer hears every start and finish.
 */
package io.siren.federate.core.planner.dispatch;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionRequestBuilder;
import org.slf4j.Logger;

class ThrottledTaskExecutor extends DirectTaskExecutor {

  private final TaskLifecycleListener taskObserver;
  private final int maxConcurrent;
  private final Queue<QueuedTask> pendingTasks = new ConcurrentLinkedQueue<>();
  private final AtomicInteger activeCount = new AtomicInteger(0);

  ThrottledTaskExecutor(Logger logger, int maxConcurrent, final TaskLifecycleListener taskObserver) {
    super(logger);
    this.maxConcurrent = maxConcurrent;
    this.taskObserver = taskObserver;
  }

  public void submit(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
    pendingTasks.add(new QueuedTask(requestBuilder, actionFuture));
    dispatchNext();
  }

  @Override
  public void onTaskStarted() {
    taskObserver.onStart();
  }

  @Override
  public void onTaskFinished() {
    activeCount.decrementAndGet();
    taskObserver.onFinish();
    dispatchNext();
  }

  @Override
  public int getQueuedCount() {
    return pendingTasks.size();
  }

  @Override
  public int getRunningCount() {
    return activeCount.get();
  }

  private void dispatchNext() {
    pollNextTask()
      .ifPresent(entry -> {
        super.submit(entry.requestBuilder, entry.actionFuture);
      });
  }

  /**
   * Synchronized so the check against maxConcurrent and the increment happen together, keeping two
   * threads from both taking the last slot. With maxConcurrent 2 and two tasks active, nothing is
   * taken until a finish drops the count to 1.
   */
  private synchronized Optional<QueuedTask> pollNextTask() {
    QueuedTask entry;
    if (activeCount.get() < maxConcurrent && (entry = pendingTasks.poll()) != null) {
      activeCount.incrementAndGet();
      return Optional.of(entry);
    }
    return Optional.empty();
  }

  private static class QueuedTask {
    private final ActionRequestBuilder requestBuilder;
    private final CompletableFuture<TaskNode.TaskResult> actionFuture;

    private QueuedTask(ActionRequestBuilder requestBuilder, CompletableFuture<TaskNode.TaskResult> actionFuture) {
      this.requestBuilder = requestBuilder;
      this.actionFuture = actionFuture;
    }
  }
}
