/*
 * Keeps a registry of resources keyed by the strings ResourceId produces, with a release callback
 * for each, and maintains the parent-child links between them. One read-write lock guards the map.
 * Acquiring, linking and releasing take the write lock, and lookups take the read lock. Acquiring
 * a key that already exists returns the stored resource. Releasing a resource detaches it from its
 * parents, releases each child left with no parent, and only then runs its own callback.
 */
package io.siren.federate.core.planner.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Handle Resource lifecycle for dependency management
 *
 * @see ResourceId
 * @see Resource
 * @see ReentrantReadWriteLock
 */
public class ResourceManager {

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock();
    private final Lock readLock = rwLock.readLock();
    /**
     * A plain HashMap holding one entry per key. Every access in this class happens while one of
     * the two locks is held.
     */
    private final Map<String, ResourceEntry> resourceEntries = new HashMap<>();

    /**
     * Registers the resource with a no-op release callback.
     */
    public <R extends Resource, P> R acquire(ResourceId<R, P> resourceId, P param,
            Function<String, R> resourceFunction) {
        return acquireWithRelease(resourceId, param, resourceFunction, res -> {
        });
    }

    public <R extends Resource, P> R acquireWithParent(ResourceId<R, P> resourceId, P param,
            Function<String, R> resourceFunction, Resource parent) {
        return acquireWithParentAndRelease(resourceId, param, resourceFunction, parent, res -> {
        });

    }

    public <R extends Resource, P> R acquireWithRelease(ResourceId<R, P> resourceId, P param,
            Function<String, R> resourceFunction, Consumer<R> release) {
        try {
            writeLock.lock();
            return createEntry(resourceId.toKey(param), resourceFunction, release);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Creation and linking happen while the write lock is held once, so no release can run between
     * them.
     */
    public <R extends Resource, P> R acquireWithParentAndRelease(ResourceId<R, P> resourceId, P param,
            Function<String, R> resourceFunction, Resource parent, Consumer<R> release) {
        try {
            writeLock.lock();
            final R res = createEntry(resourceId.toKey(param), resourceFunction, release);
            linkChild(res, parent);
            return res;
        } finally {
            writeLock.unlock();
        }
    }

    public void link(Resource child, Resource parent) {
        try {
            writeLock.lock();
            linkChild(child, parent);
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <R extends Resource, P> R get(ResourceId<R, P> resourceId, P param) {
        try {
            readLock.lock();
            final String id = resourceId.toKey(param);
            final ResourceEntry<R> releasableResource = resourceEntries.get(id);
            if (releasableResource == null) {
                throw new IllegalArgumentException("Resource [" + id + "] doesn't exist");
            }
            return releasableResource.resource;
        } finally {
            readLock.unlock();
        }
    }

    public Set<LockedIndex> getIndexResources() {
        return findByClass(LockedIndex.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Resource> Set<T> findByClass(Class<T> clazz) {
        try {
            readLock.lock();
            // Matches the exact runtime class, so instances of subclasses of the requested class
            // are not returned.
            return resourceEntries.values().stream()
                    .filter((ResourceEntry releasableResource) -> releasableResource.resource.getClass().equals(clazz))
                    .map((ResourceEntry releasableResource) -> (T) releasableResource.resource)
                    .collect(Collectors.toSet());
        } finally {
            readLock.unlock();
        }
    }

    public <R extends Resource, P> boolean release(ResourceId<R, P> resourceId, P param, boolean runReleaser) {
        try {
            writeLock.lock();
            return releaseById(resourceId.toKey(param), runReleaser);
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Resource> T createEntry(String id, Function<String, T> resourceFunction, Consumer<T> releaser) {
        // When the key already exists, neither resourceFunction nor the new releaser is used. The
        // first caller's resource and callback stay, and the result is cast to the caller's type
        // without a check.
        return (T) resourceEntries.computeIfAbsent(id, k -> {
            T resource = resourceFunction.apply(k);
            return new ResourceEntry<>(resource, () -> releaser.accept(resource));
        }).resource;
    }

    private void linkChild(Resource child, Resource parent) {
        // The child records the parent only when the link is new. This keeps the duplicate-parent
        // assertion in addParent from firing on repeated links.
        if (parent.addChild(child)) {
            child.addParent(parent);
        }
    }

    private boolean releaseById(String id, boolean runReleaser) {
        @SuppressWarnings("rawtypes")
        final ResourceEntry releasable = resourceEntries.remove(id);
        if (releasable != null) {
            final Resource resource = releasable.resource;
            // Unlinks the resource from its parents first, so it no longer counts as a child of
            // any of them.
            resource.getParents().forEach(p -> p.removeChild(resource));
            resource.getParents().clear();

            // release children if any
            releaseDependents(resource, runReleaser);

            // release self
            if (runReleaser) {
                releasable.getReleaser().run();
            }
            return true;
        }
        return false;
    }

    private void releaseDependents(Resource resource, boolean runReleaser) {
        final var children = resource.getChildren();
        children.forEach(c -> {
            // Example: child C is linked under A and B. Releasing A leaves C with one parent, so C
            // is kept. Releasing B then drops the count to zero and releases C with the same
            // runReleaser flag. The recursion runs under the write lock already held, which the
            // reentrant lock allows.
            if (c.removeParent(resource) == 0) {
                releaseById(c.getId(), runReleaser);
            }
        });
    }

    /**
     * Pairs a resource with its release callback; the callback already captures that resource.
     */
    private record ResourceEntry<R extends Resource> (R resource, Runnable releaser) {

        public Runnable getReleaser() {
            return releaser;
        }

    }

}
