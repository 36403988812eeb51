package io.siren.federate.core.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

public class RoundRobinQueue<E> extends SizeBoundedQueue<E> {
  /**
   * Iterates the live map values, so queues added later are seen on this pass or after a restart.
   */
  private Iterator<BlockingQueue<E>> queueIterator;

  public RoundRobinQueue(int capacity) {
    super(capacity);
    queueIterator = queuesByThread.values().iterator();
  }

  // cycles over the per-thread queues, restarting from the first one when exhausted,
  // until a non-empty queue is found
  @Override
  protected BlockingQueue<E> nextQueue() {
    // Spins without waiting. Callers must ensure some inner queue is non-empty, or this loops
    // forever.
    BlockingQueue<E> queue = null;
    do {
      try {
        queue = queueIterator.next();
      } catch (NoSuchElementException e) {
        queueIterator = queuesByThread.values().iterator();
      }
    } while (queue == null || queue.isEmpty());
    return queue;
  }
}
