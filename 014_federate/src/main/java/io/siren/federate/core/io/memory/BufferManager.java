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
 * Manages buffers for the specified context.
 *
 * Every {@link BufferManager} has an assigned memory limit, which can only be lower than it's parent
 * buffer manager. This allows for gracefully limiting memory consumption in finer granularity than
 * the root memory manager (off-heap memory). We can determine the appropriate memory usage at every level:
 * root limit, job limit, task limit; and gracefully report errors (for instance if a single task tries to
 * use to much memory).
 */
public abstract class BufferManager implements Releasable {

    /**
     * Owned by this manager and closed in close(), after all child managers have been closed.
     */
    private final BufferAllocator allocator;

    /**
     * Keyed by the job or task id, which is also the child allocator's name; removeChild relies on
     * the two matching.
     */
    protected final ConcurrentMap<String, BufferManager> childManagers = new ConcurrentHashMap<>();

    protected final BufferManager parentManager;

    private boolean closed = false;

    // The lock is required for concurrent closing of the buffer manager scopes.
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static final Logger logger = LogManager.getLogger(BufferManager.class);

    /**
     * Root buffer manager.
     */
    public BufferManager(BufferAllocator allocator) {
        this(allocator, null);
    }

    /**
     * Child buffer manager.
     */
    public BufferManager(BufferAllocator allocator, BufferManager parentManager) {
        this.allocator = allocator;
        this.parentManager = parentManager;
    }

    public BufferAllocator getAllocator() {
        return allocator;
    }

    /**
     * The read lock lets several children be created at once while blocking close(). Once close()
     * has run, this throws rather than open a child on a closed allocator.
     */
    protected BufferAllocator createChildAllocator(String name, long initReservation, long maxAllocation) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new BufferAllocatorAlreadyClosedException("Unable to create a new child allocator: buffer manager is closed");
            }
            return allocator.newChildAllocator(name, initReservation, maxAllocation);
        } finally {
            lock.readLock().unlock();
        }
    }

    protected abstract String describeScope();

    /**
     * Returns a detailed description of the current allocator. The level of
     * details depend on the Arrow log level.
     */
    public String describeAllocator() {
        return allocator.toVerboseString();
    }

    public long getAllocatedMemory() {
        return allocator.getAllocatedMemory();
    }

    protected long getAllocatorLimit() {
        return allocator.getLimit();
    }

    @VisibleForTesting
    public int getChildCount() {
        return childManagers.size();
    }

    protected boolean isClosed() {
        return closed;
    }

    /**
     * Close the allocator and any child allocators if any. This will recursively close the scopes.
     */
    @Override
    public void close() {
        // The order matters. The flag is set first so new child creation is refused. Children are
        // closed before the own allocator because Arrow will not cleanly close an allocator that
        // still has open child allocators.
        lock.writeLock().lock();
        try {
            closed = true;
            childManagers.values().forEach(bufferManager -> {
                try {
                    // The child's close() calls removeChild on this manager during the iteration;
                    // ConcurrentHashMap iterators tolerate that. A failing child is logged so the
                    // remaining children and this allocator still get closed.
                    bufferManager.close();
                } catch (Throwable t) {
                    logger.warn("Unable to properly close buffer manager " + bufferManager.allocator.getName(), t);
                }
            });
            // Drops any entry whose close failed before it could remove itself.
            childManagers.clear();
            try {
                allocator.close();
            } catch (Throwable t) {
                logger.warn("Unable to properly close buffer allocator " + allocator.getName(), t);
            }
            // Remove the child managers from the parent manager's internal registry. In case of a root manager, this is a no-op.
            if (parentManager != null) {
                parentManager.removeChild(this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock. It is called by a child from inside its own close().
     */
    private void removeChild(BufferManager childManager) {
        childManagers.remove(childManager.allocator.getName());
    }
}
