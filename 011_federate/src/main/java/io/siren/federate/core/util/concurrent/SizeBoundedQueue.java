/*
 * Blocking queue that keeps a separate unbounded queue per producing thread, keyed by thread id,
 * and caps the total of all of them at a fixed capacity. An atomic counter tracks that total:
 * offer reserves a slot in it before adding to the caller's queue, and each removal lowers it.
 * Consumers wait under one fair lock and its notEmpty condition, then take from whichever inner
 * queue the subclass's nextQueue picks. Blocking put, timed offer and peek throw, and a full queue
 * makes offer return false.
 */
package io.siren.federate.core.util.concurrent;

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

public abstract class SizeBoundedQueue<E> extends AbstractQueue<E>
    implements BlockingQueue<E> {

  /**
   * offer creates an entry per thread id while consumers read the map, so it must allow concurrent
   * access.
   */
  protected final Map<Long, BlockingQueue<E>> queuesByThread;

  private final int maxSize;
  /**
   * Total element count across all inner queues; size, isEmpty and the capacity check read it
   * without the lock.
   */
  private final AtomicInteger count = new AtomicInteger();
  private final ReentrantLock lock;
  private final Condition notEmpty;

  public SizeBoundedQueue(int capacity) {
    assert (capacity >= 0);
    queuesByThread = new ConcurrentHashMap<>();
    maxSize = capacity;
    lock = new ReentrantLock(true);
    notEmpty = lock.newCondition();
  }

  public void resetThreadQueue() {
    long threadId = Thread.currentThread().getId();
    lock.lock();
    try {
      // Only a thread that has offered before has a queue. Its pending elements are dropped and
      // subtracted from the count, so a count of 5 with 2 of them here becomes 3.
      queuesByThread.computeIfPresent(
          threadId,
          (aLong, es) -> {
            count.addAndGet(-es.size());
            return ConcurrentCollections.<E>newBlockingQueue();
          });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Called with the lock held and a non-zero count. It should return a queue that holds an
   * element, because take blocks on the chosen queue while still holding the lock, which also
   * blocks every offer.
   */
  protected abstract BlockingQueue<E> nextQueue();

  @Override
  public int size() {
    return count.get();
  }

  public int getCapacity() {
    return maxSize;
  }

  @Override
  public Iterator<E> iterator() {
    Iterator<E> emptyIterator =
        new Iterator<E>() {
          @Override
          public boolean hasNext() {
            return false;
          }

          @Override
          public E next() {
            throw new IllegalArgumentException("This is an empty iterator");
          }
        };

    return new Iterator<E>() {
      final Iterator<BlockingQueue<E>> queues = queuesByThread.values().iterator();
      BlockingQueue<E> currentQueue;
      // Starts on an empty element iterator so that the first hasNext moves on to the first inner
      // queue.
      Iterator<E> elements = emptyIterator;
      E lastElement;

      @Override
      public boolean hasNext() {
        while (!elements.hasNext()) {
          if (queues.hasNext()) {
            currentQueue = queues.next();
            elements = currentQueue.iterator();
          } else {
            return false;
          }
        }
        return true;
      }

      @Override
      public E next() {
        lastElement = elements.next();
        return lastElement;
      }

      @Override
      public void remove() {
        // The count falls only if the element was still there, since a consumer may have taken it
        // in the meantime.
        if (currentQueue.remove(lastElement)) {
          count.decrementAndGet();
        }
      }
    };
  }

  @Override
  public boolean remove(Object o) {
    for (BlockingQueue<E> q : queuesByThread.values()) {
      if (q.remove(o)) {
        count.decrementAndGet();
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean offer(E e) {
    final ReentrantLock lock = this.lock;
    try {
      try {
        lock.lockInterruptibly();
        // we check against capacity first
        int current = count.get();
        // remove changes count without the lock, so the reservation is retried if count moved.
        while (current < getCapacity()) {
          // Example: with capacity 2 and count 1, the CAS reserves slot 2; the next offer reads 2,
          // skips the loop and returns false. A capacity of 0 rejects every offer.
          if (count.compareAndSet(current, current + 1)) {
            // Signalling before the element is added does no harm: the woken consumer needs the
            // lock, which this thread holds until the element is in its queue.
            notEmpty.signal();
            long threadId = Thread.currentThread().getId();
            BlockingQueue<E> threadQueue =
                queuesByThread.computeIfAbsent(
                    threadId, key -> ConcurrentCollections.<E>newBlockingQueue());
            boolean offered = threadQueue.offer(e);
            assert offered : "queue must always accept, since it is unbounded";
            return offered;
          }
          current = count.get();
        }
        return false;
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        // The interrupt status is restored before wrapping, since offer cannot throw
        // InterruptedException.
        throw new ElasticsearchException(ex);
      }
    } finally {
      // lockInterruptibly may throw before the lock is taken, so the lock is released only when it
      // is held.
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
      // Rechecks after each wakeup, since the wait can end spuriously or another consumer can get
      // the lock first and take the element.
      while (isEmpty()) {
        notEmpty.await();
      }
      BlockingQueue<E> queue = nextQueue();
      E e = queue.take();
      count.decrementAndGet();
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
      if (isEmpty()) {
        return null;
      }
      BlockingQueue<E> queue = nextQueue();
      E e = queue.poll();
      if (e != null) {
        count.decrementAndGet();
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
      long nanos = unit.toNanos(timeout);
      do {
        if (isEmpty()) {
          if (nanos <= 0) {
            return null;
          }
          nanos = notEmpty.awaitNanos(nanos);
        }
      } while (isEmpty());
      BlockingQueue<E> queue = nextQueue();
      // The inner poll gets the full timeout again, not what is left of it.
      E e = queue.poll(timeout, unit);
      if (e != null) {
        count.decrementAndGet();
      }
      return e;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int remainingCapacity() {
    return getCapacity() - count.get();
  }

  @Override
  public int drainTo(Collection<? super E> c) {
    // Runs under the lock. Count is lowered by what each inner queue handed over.
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      int total = 0;
      for (BlockingQueue<E> q : queuesByThread.values()) {
        int v = q.drainTo(c);
        count.addAndGet(-v);
        total += v;
      }
      return total;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int drainTo(Collection<? super E> c, int maxElements) {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      int total = 0;
      int remainingElements = maxElements;
      for (BlockingQueue<E> q : queuesByThread.values()) {
        // remainingElements shrinks by each queue's share, so once maxElements is reached later
        // queues get 0; with a max of 5 and queues holding 3 then 4, the queues give 3 and 2.
        int v = q.drainTo(c, remainingElements);
        count.addAndGet(-v);
        remainingElements -= v;
        total += v;
      }
      return total;
    } finally {
      lock.unlock();
    }
  }
}
