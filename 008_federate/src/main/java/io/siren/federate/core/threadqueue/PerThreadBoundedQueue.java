/*
 * Provides a bounded blocking queue that keeps one unbounded sub-queue per producer thread, keyed
 * by thread ID, and lets subclasses pick which sub-queue to take from through currentQueue. A
 * shared atomic counter, not the sub-queues, enforces the capacity. Every method that changes the
 * contents does so under one fair lock, and the notEmpty condition wakes blocked takers. Elements
 * enter only through the single-argument offer; take and both polls check or wait on the counter,
 * then remove from the sub-queue that currentQueue picks.
 */
package io.siren.federate.core.threadqueue;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.util.concurrent.ConcurrentCollections;

public abstract class PerThreadBoundedQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {
    /**
     * Each producing thread gets its own queue on its first offer; clearThreadQueue replaces that
     * queue with a fresh one.
     */
    protected final Map<Long, BlockingQueue<E>> threadQueues;
    private final int capacity;
    /**
     * Counts elements across all sub-queues; offer raises it before inserting, and removals lower
     * it by what they actually removed.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final ReentrantLock lock;

    /** Condition for waiting takes */
    private final Condition notEmpty;


    public PerThreadBoundedQueue(int capacity) {
        assert capacity >= 0;
        this.threadQueues = new ConcurrentHashMap<>();
        this.capacity = capacity;
        // A fair lock is granted to waiting threads in arrival order.
        this.lock = new ReentrantLock(true);
        this.notEmpty = lock.newCondition();
    }

    /**
     * Drops every element the calling thread queued, lowering the counter once per element, and
     * installs an empty queue in its place; a thread that never offered is left without an entry.
     */
    public void clearThreadQueue() {
        long threadId = Thread.currentThread().getId();
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            threadQueues.computeIfPresent(threadId, (key, queue) -> {
                while (queue.poll() != null) {
                    size.decrementAndGet();
                }
                return ConcurrentCollections.newBlockingQueue();
            });
        } finally {
            lock.unlock();
        }
    }

    protected abstract BlockingQueue<E> currentQueue();

    @Override
    public int size() {
        return size.get();
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<E> emptyIterator = new Iterator<>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public E next() {
                throw new IllegalArgumentException("This is an empty iterator");
            }
        };

        // Walks the sub-queues one after another. Starting from an always-empty iterator makes the
        // first hasNext move on to the first sub-queue, and the same loop skips empty sub-queues.
        return new Iterator<E>() {

            final Iterator<BlockingQueue<E>> queues = threadQueues.values().iterator();
            BlockingQueue<E> currentQueue;
            Iterator<E> current = emptyIterator;
            E last;

            @Override
            public boolean hasNext() {
                while (!current.hasNext()) {
                    if (!queues.hasNext())
                        return false;
                    else {
                        currentQueue = queues.next();
                        current = currentQueue.iterator();
                    }
                }
                return true;
            }

            @Override
            public E next() {
                last = current.next();
                return last;
            }

            @Override
            public void remove() {
                // Removes the last returned element from the sub-queue it came from, lowering the
                // counter only if the element was still there.
                lock.lock();
                try {
                    if (currentQueue.remove(last)) {
                        size.decrementAndGet();
                    }
                } finally {
                    lock.unlock();
                }
            }
        };

    }

    @Override
    public boolean remove(Object o) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // Removes at most one matching element, from the first sub-queue in map order that
            // holds it.
            for (BlockingQueue<E> q : threadQueues.values()) {
                if (q.remove(o)) {
                    size.decrementAndGet();
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(E e) {
        final ReentrantLock lock = this.lock;
        try {
            lock.lockInterruptibly();
            int current;
            // Reserves a slot with a compare-and-set loop; at capacity the offer is refused.
            do {
                current = size.get();
                // With capacity 2 and two elements queued, current is 2, so the offer returns
                // false without blocking.
                if (current >= getCapacity()) {
                    return false;
                }
            } while (!size.compareAndSet(current, current + 1));
            // Signalling before the insert is harmless, because the woken taker needs the lock,
            // and this method holds it until the element is in its sub-queue.
            notEmpty.signal();
            long threadId = Thread.currentThread().getId();
            BlockingQueue<E> threadQueue = threadQueues.computeIfAbsent(threadId, key -> ConcurrentCollections.newBlockingQueue());
            boolean offered = threadQueue.offer(e);
            assert offered : "queue must always accept, since it is unbounded";
            return offered;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ElasticsearchException(ex);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Only offer(E) may insert; put and the timed offer throw, so callers must handle a false
     * return when the queue is full.
     */
    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        throw new IllegalStateException("offer with timeout not allowed on size queue");
    }

    @Override
    public void put(E e) {
        throw new IllegalStateException("put not allowed on size queue");
    }

    @Override
    public E take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            // Waiting on the counter under the lock means a sub-queue holds an element once the
            // loop exits, so currentQueue can find one and the inner take returns without waiting.
            while (isEmpty()) {
                notEmpty.await();
            }
            //there are elements in the queue
            BlockingQueue<E> queue = currentQueue();
            E e = queue.take();
            size.decrementAndGet();
            return e;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw ie;
        } finally {
            lock.unlock();
        }
    }


    @Override
    public E peek() {
        throw new IllegalStateException("peek not allowed on size queue");
    }

    @Override
    public E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if(isEmpty()) {
                return null;
            } else {
                BlockingQueue<E> queue = currentQueue();
                E e = queue.poll();
                if (e != null)
                    size.decrementAndGet();
                return e;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            long nanos = unit.toNanos(timeout);
            while (isEmpty()) {
                // A zero or negative timeout returns null at once when the queue is empty.
                if (nanos <= 0L)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
            BlockingQueue<E> queue = currentQueue();
            E e = queue.poll(timeout, unit);
            if (e != null)
                size.decrementAndGet();
            return e;
        } finally {
            lock.unlock();

        }
    }

    @Override
    public int remainingCapacity() {
        // For example, capacity 10 with 3 elements queued gives 7.
        return getCapacity() - size.get();
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        int total = 0;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for(BlockingQueue<E> q : threadQueues.values()) {
                int v = q.drainTo(c);
                this.size.addAndGet(-v);
                total += v;
            }
        } finally {
            lock.unlock();
        }
        return total;
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        int total = 0;
        // The limit is shared across sub-queues: with maxElements 5 and 3 drained from the first,
        // the next gives at most 2.
        int remainingElements = maxElements;
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for(BlockingQueue<E> q : threadQueues.values()) {
                int v = q.drainTo(c, remainingElements);
                this.size.addAndGet(-v);
                remainingElements -= v;
                total += v;
            }
        } finally {
            lock.unlock();
        }
        return total;
    }
}
