/*
 * Serves producer threads in rotation by cycling take and poll through the thread queues, keeping
 * its iterator between calls so each pick resumes where the last stopped.
 */
package io.siren.federate.core.threadqueue;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

public class PerThreadRoundRobinQueue<E> extends PerThreadBoundedQueue<E> {

    private Iterator<BlockingQueue<E>> threadIterator = threadQueues.values().iterator();

    public PerThreadRoundRobinQueue(int capacity) {
        super(capacity);
    }

    @Override
    protected BlockingQueue<E> currentQueue() {
        BlockingQueue<E> queue = null;
        // Restarts at the end and skips empty queues, returning only a non-empty one, so callers
        // first check the counter under the lock.
        do {
            try {
                queue = threadIterator.next();
            } catch (NoSuchElementException e) {
                threadIterator = threadQueues.values().iterator();
            }
        } while (queue == null  || queue.isEmpty());
        return queue;
    }
}
