/*
 * Base for each level of the allocator tree: it wraps one Arrow allocator, keeps child managers
 * keyed by id, and closes depth-first. A read-write lock lets many threads create child allocators
 * at once. close takes the write lock, so it waits for creations in flight and later creations see
 * the closed flag. A closed manager removes itself from its parent's map.
 */
package io.siren.federate.core.io.memory;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.Releasable;

public abstract class BufferManager implements Releasable {

    private final BufferAllocator allocator;

    /**
     * Subclasses use the same id as the map key and as the child allocator's name, which
     * removeChild relies on to find the entry.
     */
    protected final ConcurrentMap<String, BufferManager> children = new ConcurrentHashMap<>();

    protected final BufferManager parent;

    /**
     * Set under the write lock in close and read under the read lock in createChildAllocator.
     */
    private boolean closed = false;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static final Logger logger = LogManager.getLogger(BufferManager.class);

    public BufferManager(BufferAllocator allocator) {
        this(allocator, null);
    }

    public BufferManager(BufferAllocator allocator, BufferManager parentManager) {
        this.allocator = allocator;
        this.parent = parentManager;
    }

    public BufferAllocator getAllocator() {
        return allocator;
    }

    /**
     * Holding the read lock means close cannot run between the closed check and the Arrow call.
     * maxAllocation caps the child, which also draws from this allocator's own limit.
     */
    protected BufferAllocator createChildAllocator(String name, long initReservation, long maxAllocation) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new BufferAllocatorAlreadyClosedException("Unable to create a new child allocator: buffer manager is closed");
            } else {
                return allocator.newChildAllocator(name, initReservation, maxAllocation);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public String describe() {
        return allocator.toVerboseString();
    }

    public long getAllocatedMemory() {
        return allocator.getAllocatedMemory();
    }

    public long getLimit() {
        return allocator.getLimit();
    }

    @VisibleForTesting
    public int childCount() {
        return children.size();
    }

    protected abstract String describeLevel();

    protected boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        lock.writeLock().lock();
        try {
            // mark the layer as closed before closing children so that no new child allocator can be created
            closed = true;
            // close the children first
            children.values().forEach(bufferManager -> {
                try {
                    bufferManager.close();
                } catch (Throwable t) {
                    logger.warn("Unable to properly close buffer manager " + bufferManager.allocator.getName(), t);
                }
            });
            // Drops any entry left behind by a child whose close threw before it removed itself.
            children.clear();
            // and then close the allocator
            try {
                // Runs after all children are closed, because Arrow refuses to close a parent
                // while child allocators or their buffers are still open. That failure is logged,
                // not thrown.
                allocator.close();
            } catch (Throwable t) {
                logger.warn("Unable to properly close buffer allocator " + allocator.getName(), t);
            }
            // remove the manager from the parent
            if (parent != null)
                parent.removeChild(this);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void removeChild(BufferManager childManager) {
        children.remove(childManager.allocator.getName());
    }

}
