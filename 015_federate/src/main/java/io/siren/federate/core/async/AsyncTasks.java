/*
 * Hands a task's work to a caller-chosen executor as a CompletableFuture, with no result (run) or
 * with one (supply). When the executor refuses the work, the owning task is told through
 * onRejected and the caller still gets a future, already failed with the rejection. Callers can
 * therefore treat a refusal like a failure inside the worker.
 */
package io.siren.federate.core.async;

import io.siren.federate.core.task.AbstractTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

public class AsyncTasks {

    private AsyncTasks() {
    }

    public static CompletableFuture<Void> run(AbstractTask task, Runnable worker, ExecutorService executorService) {
       try {
           return CompletableFuture.runAsync(worker, executorService);
        } catch (RejectedExecutionException e) {
            // The task is notified before returning, so it learns of the refusal even if no
            // handler is ever attached to the returned future.
            task.onRejected();
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    public static <V> CompletableFuture<V> supply(AbstractTask task, Supplier<V> worker, ExecutorService executorService) {
        try {
            return CompletableFuture.supplyAsync(worker, executorService);
        } catch (RejectedExecutionException e) {
            task.onRejected();
            CompletableFuture<V> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }
}
