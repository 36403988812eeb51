package org.elasticsearch.common.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

/**
 * Consumes the per-thread queues in turn, starting over from the first queue
 * once the last one has been reached.
 */
public class RoundRobinBoundedQueue<E> extends PerThreadBoundedQueue<E> {
  /**
   * Iterates over the live map values and is kept between calls, so consumption resumes after the
   * last queue served.
   */
  private Iterator<BlockingQueue<E>> queueIterator;

  public RoundRobinBoundedQueue(int capacity) {
    super(capacity);
    queueIterator = this.threadQueues.values().iterator();
  }

  @Override
  protected BlockingQueue<E> nextQueue() {
    // skip empty queues, restarting the iteration when it is exhausted
    BlockingQueue<E> queue = null;
    // Precondition: at least one queue holds an element, otherwise this loop never ends. Callers
    // check the shared size under the lock first.
    do {
      try {
        queue = queueIterator.next();
      } catch (NoSuchElementException e) {
        // Wraps around, so the following pass restarts from the first queue.
        queueIterator = threadQueues.values().iterator();
      }
    } while (queue == null || queue.isEmpty());
    return queue;
  }
}
