/*
 * Caps how many submitted tasks run at once on a shared ExecutorService: tasks wait in a queue and
 * start only when one of size permits is free. Each finished task gives its permit back and pulls
 * the next queued task. With size 2 and three quick submissions, two run and the third starts when
 * either finishes.
 */
package io.siren.federate.core.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.elasticsearch.common.util.concurrent.ConcurrentCollections;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;

public class BoundedExecutor implements Executor {

	private final ExecutorService executorService;

	private final Semaphore permits;

	private final BlockingQueue<Runnable> queue;

	private final String name;

	public BoundedExecutor(String name, int size, int queueCapacity, ExecutorService executorService) {
		this.name = name;
		this.executorService = executorService;
        permits = new Semaphore(size);
		// A negative capacity selects an unbounded queue; any other value, including 0, bounds it
		// through SizeBlockingQueue.
		if (queueCapacity < 0) {
			queue = ConcurrentCollections.newBlockingQueue();
		} else {
			queue = new SizeBlockingQueue<>(ConcurrentCollections.newBlockingQueue(), queueCapacity);
		}
	}
	@Override
	public void execute(Runnable command) {
		// A full bounded queue refuses the offer, which becomes an Elasticsearch rejection.
		if (!queue.offer(command)) {
			throw new EsRejectedExecutionException("rejected execution of " + command + " on " + this);
		}
		drainQueue();
	}

	private synchronized void drainQueue() {
		// Synchronized so taking a permit and polling happen as one step; at most one task starts
		// per call.
		if (permits.tryAcquire()) {
			Runnable r;
			// Poll a runnable from the queue
			r = queue.poll();
			if (r != null) {
				executorService.execute(new ReleasingRunnable(r));
			} else {
				// The queue was empty, so the permit is handed back rather than held idle.
				permits.release();
			}
		}
	}

	public void clear() {
		queue.clear();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append('[');
		b.append(name).append(", ");
		if (queue instanceof SizeBlockingQueue) {
			@SuppressWarnings("rawtypes")
			SizeBlockingQueue q = (SizeBlockingQueue) queue;
			b.append("queue capacity = ").append(q.capacity()).append(']');
		}
		return b.toString();
	}

	private class ReleasingRunnable implements Runnable {

		private final Runnable task;

		private ReleasingRunnable(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			try {
				task.run();
			} finally {
				// Runs even when the task throws, so a failing task still returns its permit, and
				// then starts the next waiting task.
				BoundedExecutor.this.permits.release();
				BoundedExecutor.this.drainQueue();
			}
		}
	}

}
