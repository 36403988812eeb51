package io.siren.federate.core.concurrent;

import io.siren.federate.core.task.CancellableTask2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/**
 * This class provides utility methods to safely execute asynchronous jobs
 */
public class TaskExecutors {

    private TaskExecutors() {
    }

    /**
     * run asynchronously a worker on the executor pool and handle the rejection
     */
    public static CompletableFuture<Void> runAsync(CancellableTask2 task, Runnable worker, ExecutorService executorService) {
        try {
            return CompletableFuture.runAsync(worker, executorService);
        } catch(RejectedExecutionException e) {
            // The task is cancelled first, so anything checking it stops before the failed future
            // is observed.
            task.markCancelled();
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }
    }

    /**
     * run asynchronously a worker on the executor pool and handle the rejection
     */
    public static <V> CompletableFuture<V> supplyAsync(CancellableTask2 task, Supplier<V> worker, ExecutorService executorService) {
        try {
            return CompletableFuture.supplyAsync(worker, executorService);
        } catch(RejectedExecutionException e) {
            task.markCancelled();
            CompletableFuture<V> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }
    }

}
