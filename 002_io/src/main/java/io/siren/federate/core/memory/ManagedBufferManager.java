/*
 * Tracks the Arrow buffers handed out from one allocator so they can be released together, and
 * links managers into a tree through parent and child references. Allocation, release, ownership
 * transfer and child allocator creation take the read lock and fail with ManagerClosedException
 * once the manager is closed. close takes the write lock, so it waits for calls already in
 * progress, and later calls see the closed flag. Each buffer is stored under its Arrow id. On
 * close the manager releases every tracked buffer, closes each child manager and the allocator,
 * and detaches itself from its parent.
 */
package io.siren.federate.core.memory;

import com.google.common.annotations.VisibleForTesting;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.BufferManager;
import org.apache.arrow.memory.OutOfMemoryException;
import org.apache.arrow.memory.OwnershipTransferResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.arrow.memory.ArrowBuf;

public abstract class ManagedBufferManager implements BufferManager {

    /**
     * These are the buffers this manager still owns, keyed by ArrowBuf id. An entry leaves the map
     * on release, on replace or on close.
     */
    private final ConcurrentMap<Long,ArrowBuf> buffers = new ConcurrentHashMap<>();

    private final BufferAllocator allocator;

    /**
     * Children are keyed by their allocator's name, which is the key removeChild uses to detach
     * them.
     */
    protected final ConcurrentMap<String, ManagedBufferManager> childManagers = new ConcurrentHashMap<>();

    protected final ManagedBufferManager parentManager;

    /**
     * This flag is set only under the write lock and checked under the read lock by the guarded
     * methods.
     */
    private boolean closed = false;

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static final Logger logger = LoggerFactory.getLogger(ManagedBufferManager.class);

    public ManagedBufferManager(BufferAllocator allocator) {
        this(allocator, null);
    }

    public ManagedBufferManager(BufferAllocator allocator, ManagedBufferManager parentManager) {
        this.allocator = allocator;
        this.parentManager = parentManager;
    }

    /**
     * The read lock keeps close from running between the closed check and the call to the
     * allocator.
     */
    protected BufferAllocator createChildAllocator(String name, long initReservation, long maxAllocation) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new ManagerClosedException("Unable to create a new child allocator: buffer manager is closed");
            }
            return allocator.newChildAllocator(name, initReservation, maxAllocation);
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

    protected long getLimit() {
        return allocator.getLimit();
    }

    @VisibleForTesting
    public int getChildCount() {
        return childManagers.size();
    }

    protected abstract String getAllocationSummary();

    protected boolean isClosed() {
        return closed;
    }

    /**
     * Releases the given managed buffer and returns a new managed buffer of the given size.
     * Other behavior is similar to {@link ManagedBufferManager#getManagedBuffer}.
     * @param old old memory
     * @param initialReservation the size of the new buffer
     * @return the new managed buffer
     */
    public ArrowBuf replace(ArrowBuf old, long initialReservation) {
        // replace fails on a buffer not tracked here before releasing anything. It then drops one
        // reference to the old buffer and allocates a new, empty buffer of the requested size,
        // copying no data.
        if (buffers.remove(old.getId()) == null) {
            throw new IllegalStateException("Tried to remove unmanaged buffer.");
        }
        old.getReferenceManager().release(1);
        return getManagedBuffer(initialReservation);
    }

    public ArrowBuf getManagedBuffer() {
        final int DEFAULT_BUFFER_SIZE = 256;
        return getManagedBuffer(DEFAULT_BUFFER_SIZE);
    }

    public ArrowBuf getManagedBuffer(final long size) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new ManagerClosedException("Unable to allocate buffer: buffer manager is closed");
            }

            final ArrowBuf newBuf;
            try {
                // The manager passes itself as Arrow's BufferManager for the new buffer. clear
                // sets the reader and writer indexes to zero, so the buffer starts empty with a
                // capacity of 0 as seen by ArrowByteView.
                newBuf = AccessController.doPrivileged((PrivilegedAction<ArrowBuf>) () -> allocator.buffer(size, this));
                newBuf.clear();
                buffers.put(newBuf.getId(), newBuf);
                return newBuf;
            } catch (OutOfMemoryException e) {
                final String bufferManagerName = this.getClass().getSimpleName();
                throw new ManagerLookupException("{}: unable to allocate buffer of size {}. Current allocation: {}.", e, bufferManagerName, size, getAllocationSummary());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public ManagedArrowBuffer allocate(final int size) {
        ArrowBuf newBuf = getManagedBuffer(size);
        return new ManagedArrowBuffer(newBuf, this);
    }

    public void releaseBuffer(final ManagedArrowBuffer managedByteBuffer) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new ManagerClosedException("Unable to release buffer: buffer manager is closed");
            }

            // A buffer that is not tracked here, for example one already released, is ignored, so
            // a second release does nothing. A closed manager still throws first.
            if(!buffers.containsKey(managedByteBuffer.buffer.getId())) {
                return;
            }
            buffers.remove(managedByteBuffer.buffer.getId()).getReferenceManager().release();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Transfers ownership of the given buffer to this manager's allocator and tracks the transferred buffer.
     */
    ManagedArrowBuffer transferOwnership(ManagedArrowBuffer managedByteBuffer) {
        lock.readLock().lock();
        try {
            if (isClosed()) {
                throw new ManagerClosedException("Unable to transfer buffer ownership: buffer manager is closed");
            }

            // Arrow moves the buffer's accounting to this manager's allocator and returns a new
            // ArrowBuf for it. getAllocationFit reports whether that move stayed within this
            // allocator's limit, and it is checked only when assertions are enabled.
            final OwnershipTransferResult transferOwnership = managedByteBuffer.buffer.getReferenceManager().transferOwnership(managedByteBuffer.buffer, allocator);
            assert transferOwnership.getAllocationFit();

            // Only the transferred buffer is tracked here; this method does not touch the source
            // manager's map.
            buffers.put(transferOwnership.getTransferredBuffer().getId(), transferOwnership.getTransferredBuffer());
            return new ManagedArrowBuffer(transferOwnership.getTransferredBuffer(), this);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void close() {
        lock.writeLock().lock();
        try {
            closed = true;
            // Release all buffers.
            buffers.values().forEach(arrowBuf -> {
                logger.debug("Releasing managed buffer: {}", arrowBuf);
                // Each buffer's release is attempted even if an earlier one throws. Failures are
                // logged, and the map is cleared regardless.
                try {
                    arrowBuf.getReferenceManager().release();
                } catch (Throwable t) {
                    logger.warn("Unable to properly release managed buffer", t);
                }
            });
            buffers.clear();

            // Pass on the message
            childManagers.values().forEach(bufferManager -> {
                // A child whose parent is this manager removes itself from childManagers during
                // this loop, which ConcurrentHashMap iteration allows.
                try {
                    bufferManager.close();
                } catch (Throwable t) {
                    logger.warn("Unable to properly close buffer manager " + bufferManager.allocator.getName(), t);
                }
            });
            childManagers.clear();

            // The allocator is closed last because Arrow's allocator close fails while buffers or
            // child allocators are still outstanding.
            allocator.close();

            // Remove ourself from our parent manager.
            if (parentManager != null) {
                // Detaching keeps this closed manager out of the parent's child count and out of
                // the parent's own close loop.
                parentManager.removeChild(this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void removeChild(ManagedBufferManager childManager) {
        // The allocator name is the same key under which the child was stored.
        childManagers.remove(childManager.allocator.getName());
    }
}
