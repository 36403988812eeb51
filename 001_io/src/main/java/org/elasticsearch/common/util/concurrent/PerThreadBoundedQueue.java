/*
 * Implements a bounded BlockingQueue where each producing thread, keyed by its thread id, has its
 * own unbounded inner queue. One atomic counter tracks the total across all of them against a
 * fixed capacity. Producers add only through offer, which reserves a slot in the counter before
 * enqueuing; put, timed offer and peek throw. Consumers take, poll or drain under one fair lock,
 * and take and poll let the subclass's nextQueue choose which inner queue to serve. Each removal
 * path lowers the counter by what it removed.
 */
package org.elasticsearch.common.util.concurrent;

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

/**
 * A bounded blocking queue that keeps a separate unbounded queue per producer thread.
 * Offers are rejected once the capacity is reached; subclasses decide which
 * thread queue is consumed next.
 * <p>
 * Unlike {@link ResizableBlockingQueue}, this class doesn't extend SizeBlockingQueue
 * and it doesn't support capacity modification.
 */
public abstract class PerThreadBoundedQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

  /**
   * Entries are created on a thread's first offer and are never deleted, only replaced by
   * resetCurrentThreadQueue.
   */
  protected final Map<Long, BlockingQueue<E>> threadQueues;
  private final int capacity;
  /**
   * Total element count across all thread queues; size, isEmpty and remainingCapacity all read it.
   */
  private final AtomicInteger currentSize = new AtomicInteger();
  private final ReentrantLock lock;
  private final Condition notEmpty;

  public PerThreadBoundedQueue(int capacity) {
    assert capacity >= 0;
    this.threadQueues = new ConcurrentHashMap<>();
    this.capacity = capacity;
    // Fair lock, so waiters get it roughly in arrival order; notEmpty belongs to it, so awaiting
    // requires holding it.
    this.lock = new ReentrantLock(true);
    this.notEmpty = lock.newCondition();
  }

  /**
   * Empties only the calling thread's queue, counting each polled element off the shared size,
   * then installs a fresh queue. A thread that never offered has no entry, and nothing happens.
   */
  public void resetCurrentThreadQueue() {
    long threadId = Thread.currentThread().getId();
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      threadQueues.computeIfPresent(threadId, (key, queue) -> {
        while (queue.poll() != null) {
          currentSize.decrementAndGet();
        }
        return ConcurrentCollections.newBlockingQueue();
      });
    } finally {
      lock.unlock();
    }
  }

  protected abstract BlockingQueue<E> nextQueue();

  @Override
  public int size() {
    return currentSize.get();
  }

  public int getCapacity() {
    return capacity;
  }

  @Override
  public Iterator<E> iterator() {
    Iterator<E> emptyIterator = new Iterator<E>() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public E next() {
        throw new IllegalArgumentException("This is an empty iterator");
      }
    };

    // Walks the thread queues one after another over the map's values view and each queue's own
    // iterator, without taking the lock while walking.
    return new Iterator<E>() {
      final Iterator<BlockingQueue<E>> queues = threadQueues.values().iterator();
      BlockingQueue<E> currentQueue;
      Iterator<E> currentIterator = emptyIterator;
      E current;

      @Override
      public boolean hasNext() {
        // Empty queues are skipped here, so true is returned only once currentIterator has an
        // element ready.
        while (!currentIterator.hasNext()) {
          if (!queues.hasNext()) {
            return false;
          }
          currentQueue = queues.next();
          currentIterator = currentQueue.iterator();
        }
        // At this point, we have a non-empty iterator
        return true;
      }

      @Override
      public E next() {
        current = currentIterator.next();
        return current;
      }

      @Override
      public void remove() {
        // Decrements the shared count only if the element was still present in its queue, under
        // the lock.
        lock.lock();
        try {
          if (currentQueue.remove(current)) {
            currentSize.decrementAndGet();
          }
        } finally {
          lock.unlock();
        }
      }
    };
  }

  @Override
  public boolean remove(Object o) {
    // Removes the first match from whichever thread queue holds it, under the lock.
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      for (BlockingQueue<E> q : threadQueues.values()) {
        if (q.remove(o)) {
          currentSize.decrementAndGet();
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
      try {
        lock.lockInterruptibly();
        // Reserves a slot by compare-and-set before touching any queue, rereading the count if
        // another thread changed it in between. Example: with capacity 2, size 2 returns false at
        // once, while size 1 moves to 2 and goes on.
        int current;
        do {
          current = currentSize.get();
          if (current >= getCapacity()) {
            return false;
          }
        } while (!currentSize.compareAndSet(current, current + 1));

        notEmpty.signal();
        long threadId = Thread.currentThread().getId();
        BlockingQueue<E> threadQueue = threadQueues.
                computeIfAbsent(threadId, key -> ConcurrentCollections.<E>newBlockingQueue());
        boolean offered = threadQueue.offer(e);
        assert offered : "queue must always accept, since it is unbounded";
        return offered;
      } catch (InterruptedException ex) {
        // Restores the interrupt flag and reports the interruption as an ElasticsearchException,
        // because offer cannot throw a checked exception.
        Thread.currentThread().interrupt();
        throw new ElasticsearchException(ex);
      }
    } finally {
      // lockInterruptibly can throw before the lock is acquired, so unlock only when this thread
      // holds it.
      if (lock.isHeldByCurrentThread()) {
        lock.unlock();
      }
    }
  }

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
      // The loop rechecks after every wakeup; once it exits the count is positive, so nextQueue is
      // asked only when some element is counted.
      while (isEmpty()) {
        notEmpty.await();
      }
      BlockingQueue<E> queue = nextQueue();
      E e = queue.take();
      currentSize.decrementAndGet();
      return e;
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt(); // Re-interrupt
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
      if (isEmpty()) {
        return null;
      }
      BlockingQueue<E> queue = nextQueue();
      E e = queue.poll();
      if (e != null) {
        currentSize.decrementAndGet();
      }
      return e;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public E poll(long timeout, TimeUnit unit) throws InterruptedException {
    final ReentrantLock lock = this.lock;
    lock.lockInterruptibly();
    try {
      // Remaining wait time shrinks by what awaitNanos reports; a zero or negative timeout returns
      // null at once when empty.
      long nanos = unit.toNanos(timeout);
      while (isEmpty()) {
        if (nanos <= 0) {
          return null;
        } else {
          nanos = notEmpty.awaitNanos(nanos);
        }
      }
      BlockingQueue<E> queue = nextQueue();
      E e = queue.poll(timeout, unit);
      if (e != null) {
        currentSize.decrementAndGet();
      }
      return e;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int remainingCapacity() {
    return getCapacity() - currentSize.get();
  }

  @Override
  public int drainTo(Collection<? super E> c) {
    int total = 0;
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      for (BlockingQueue<E> q : threadQueues.values()) {
        // Runs under the lock. The shared size is reduced by the number moved from each queue.
        int v = q.drainTo(c);
        currentSize.addAndGet(-v);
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
    int remainingElements = maxElements;
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      for (BlockingQueue<E> q : threadQueues.values()) {
        // Each queue's limit shrinks by what earlier queues gave, so at most maxElements move in
        // total.
        int v = q.drainTo(c, remainingElements);
        currentSize.addAndGet(-v);
        remainingElements -= v;
        total += v;
      }
    } finally {
      lock.unlock();
    }
    return total;
  }
}
