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
 * Manages a BufferAllocator and the child buffer managers created from it.
 * Closing a buffer manager closes its children, then its allocator.
 *
 * RootBufferManager >> parent buffer manager
 * JobBufferManager >> child buffer manager
 * TaskBufferManager >> grandchild buffer manager
 *
 */
public abstract class BufferManager implements Releasable {

    private final BufferAllocator allocator;
    protected final ConcurrentMap<String, BufferManager> childManagers = new ConcurrentHashMap<>();
    protected final BufferManager parent;
    private boolean closed = false;

    private static final Logger logger = LogManager.getLogger(BufferManager.class);

    /**
     * Mutex to control the creation of new resources.
     * This will prevent a job to be create with a partially closed parent.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public BufferManager(final BufferAllocator allocator) {
        this(allocator, null);
    }

    public BufferManager(final BufferAllocator allocator, final BufferManager parentManager) {
        this.allocator = allocator;
        this.parent = parentManager;
    }

    public BufferAllocator getAllocator() {
        return allocator;
    }

    /**
     * Creates a child of this allocator, named after the job or task it serves. The read lock lets
     * creations run together but waits while close holds the write lock, so no child allocator is
     * made once close has begun.
     */
    protected BufferAllocator createChildAllocator(final String manager,
                                                   final long initReservation,
                                                   final long maxAllocation) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new BufferManagerClosedException("Unable to create a new child allocator: buffer manager is closed");
            }
            return allocator.newChildAllocator(manager, initReservation, maxAllocation);
        } finally {
            lock.readLock().unlock();
        }
    }

    public String describeAllocator() {
        return allocator.toVerboseString();
    }

    public long getAllocatedMemory() {
        return allocator.getAllocatedMemory();
    }

    protected long getLimit() {
        return allocator.getLimit();
    }

    @VisibleForTesting
    public int getChildCount() {
        return childManagers.size();
    }


    protected abstract String describe();

    /**
     *The buffer manager is closed.This happens if the parent buffer manager is closed
     *
     * @return {@code true} if the buffer manager is closed, {@code false} otherwise
     */
    protected boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // The write lock is held for the whole teardown, so a creator sees either an open manager
        // or a fully closed one.
        lock.writeLock().lock();
        try {
            closed = true;

            // Children are closed before this allocator, since an Arrow allocator with open
            // children fails to close. A failing child is logged and skipped so the others still
            // close.
            childManagers.values().forEach(bufferManager -> {
                try {
                    bufferManager.close();
                } catch (Throwable t) {
                    logger.warn("Unable to properly close buffer manager " + bufferManager.allocator.getName(), t);
                }
            });

            childManagers.clear();

            try {
                allocator.close();
            } catch (Throwable t) {
                logger.warn("Unable to properly close buffer allocator " + allocator.getName(), t);
            }

            // Unregisters from the parent so its id can be reused there.
            if (parent != null) {
                parent.removeChild(this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void removeChild(final BufferManager childManager) {
        // The key is the allocator name, which is the same id the child was registered under by
        // its parent.
        childManagers.remove(childManager.allocator.getName());
    }

}
