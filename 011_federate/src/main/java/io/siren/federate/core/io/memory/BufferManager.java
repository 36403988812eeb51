package io.siren.federate.core.io.memory;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.Releasable;

/**
 * Base class to allocate buffers from the {@link RootBufferManager server-wide}, {@link JobBufferManager job-wide} or
 * {@link TaskBufferManager task-wide} contexts.
 */
public abstract class BufferManager implements Releasable {

  private final BufferAllocator allocator;
  /**
   * Each child is keyed by its allocator's name, which is the job or task id. removeChild depends
   * on this.
   */
  protected final ConcurrentMap<String, BufferManager> children = new ConcurrentHashMap<>();
  protected final BufferManager parent;
  /**
   * Set only by close() and never reset. It is read under the read lock here and written under the
   * write lock.
   */
  private boolean closed = false;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  private static final Logger LOGGER = LogManager.getLogger(BufferManager.class);

  public BufferManager(BufferAllocator allocator) {
    this(allocator, null);
  }

  public BufferManager(BufferAllocator allocator, BufferManager parentManager) {
    this.allocator = allocator;
    this.parent = parentManager;
  }

  /**
   * Returns this buffer manager's allocator instance.
   */
  public BufferAllocator getAllocator() {
    return allocator;
  }

  /**
   * Creates a child allocator of the current buffer manager.
   *
   * @throws BufferManagerClosedException if the current buffer manager is closed.
   * @see org.apache.arrow.memory.BufferAllocator#newChildAllocator
   */
  protected BufferAllocator createChildAllocator(String name, long initReservation, long maxAllocation) {
    // The read lock lets many callers create children at once. It also keeps close() from running
    // until they finish, so no child allocator is created after closing starts.
    lock.readLock().lock();
    try {
      if (isClosed()) {
        throw new BufferManagerClosedException("Unable to create a new child allocator: buffer manager is closed");
      }
      return allocator.newChildAllocator(name, initReservation, maxAllocation);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Returns a verbose description of this buffer manager's current state.
   */
  public String describe() {
    return allocator.toVerboseString();
  }

  /**
   * Returns the amount of memory currently allocated on this buffer manager.
   */
  public long getAllocatedMemory() {
    return allocator.getAllocatedMemory();
  }

  /**
   * Returns this buffer manager's limit.
   */
  protected long getLimit() {
    return allocator.getLimit();
  }

  /**
   * Returns the amount of children on this buffer manager.
   */
  @VisibleForTesting
  public int childCount() {
    return children.size();
  }

  /**
   * Implements a way to describe this buffer manager's state.
   */
  protected abstract String describeSelf();

  protected boolean isClosed() {
    return closed;
  }

  @Override
  public void close() {
    lock.writeLock().lock();
    try {
      closed = true;
      // Children are closed before this allocator, because an Arrow allocator fails to close while
      // its child allocators are still open. Each failure is logged so that the remaining children
      // still get closed.
      children.values().forEach(bufferManager -> {
        try {
          // A child's close removes it from this map during the iteration. ConcurrentHashMap
          // iteration tolerates that removal.
          bufferManager.close();
        } catch (Throwable t) {
          LOGGER.warn("Unable to properly close buffer manager " + bufferManager.allocator.getName(), t);
        }
      });
      children.clear();
      try {
        allocator.close();
      } catch (Throwable t) {
        LOGGER.warn("Unable to properly close buffer allocator " + allocator.getName(), t);
      }
      // The manager detaches from its parent so the parent does not keep a closed child. The root
      // has no parent.
      if (parent != null) {
        parent.removeChild(this);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  private void removeChild(BufferManager childManager) {
    children.remove(childManager.allocator.getName());
  }

}
