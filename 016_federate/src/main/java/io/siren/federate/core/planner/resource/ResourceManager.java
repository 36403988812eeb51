package io.siren.federate.core.planner.resource;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Query resource manager. This class tracks the query resources allocated during planning.
 *
 */
public class ResourceManager {

    /**
     * The write lock makes registration plus linking, and recursive release, atomic against each
     * other and against readers.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock writeLock = lock.writeLock();
    private final Lock readLock = lock.readLock();

    // resources per id
    private final Map<String, Releasable> resources;

    public ResourceManager() {
        this.resources = new ConcurrentHashMap<>();
    }

    private record Releasable(Resource resource, Runnable release) {

    }

    /**
     * Register a resource to be acquired and returns the acquired instance. If a resource with the same id is
     * already registered, that instance is returned.
     */
    public <T extends Resource> T acquire(T resource, Runnable release) {
        try {
            writeLock.lock();
            // When the id is already registered, the given release is discarded and the existing
            // instance is returned; callers must use the result.
            return register(resource, release);
        } finally {
            writeLock.unlock();
        }
    }

    public <T extends Resource> T acquire(T resource) {
        return acquire(resource, () -> {
        });
    }

    public <T extends Resource> T acquire(T resource, Consumer<T> resourceConsumer) {
        // If the id already exists this lambda is dropped, so the consumer only runs for the
        // instance that was registered.
        return acquire(resource, () -> resourceConsumer.accept(resource));
    }

    /**
     * Register a resource to be acquired and returns the acquired instance. We also register the dependence between the resource
     * and its parent.
     *
     * @param resource Resource to be acquired
     * @param parent Parent resource
     * @param release Operation to be performed when the resource is released
     */
    public <T extends Resource> T acquire(T resource, Resource parent, Runnable release) {
        try {
            writeLock.lock();
            T res = register(resource, release);
            // Links the returned instance, which may be an earlier one; linking twice is a no-op.
            linkChild(res, parent);
            return res;
        } finally {
            writeLock.unlock();
        }
    }

    public <T extends Resource> T acquire(T resource, Resource parent) {
        return acquire(resource, parent, () -> {
        });
    }

    public <T extends Resource> T acquire(T resource, Resource parent, Consumer<T> resourceConsumer) {
        return acquire(resource, parent, () -> resourceConsumer.accept(resource));
    }

    /**
     * Register a dependency between two acquired resources.
     */
    public void addDependency(Resource child, Resource parent) {
        try {
            writeLock.lock();
            linkChild(child, parent);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Get the resource for a given id.
     *
     * @param id resource id
     * @return the resource with that id
     * @throws IllegalArgumentException if no resource is registered with that id
     */
    public Resource getResource(String id) {
        try {
            readLock.lock();
            Releasable releasableResource = resources.get(id);
            if (releasableResource == null) {
                throw new IllegalArgumentException("Resource [" + id + "] doesn't exist");
            }
            return releasableResource.resource;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * List of registered index resources
     *
     */
    public Set<IndexResource> getIndexResources() {
        // Exact class match: subclasses of IndexResource are not included.
        return getResourcesByClass(IndexResource.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Resource> Set<T> getResourcesByClass(Class<T> clazz) {
        try {
            readLock.lock();
            return resources.values().stream()
                    .filter(releasableResource -> releasableResource.resource.getClass().equals(clazz))
                    .map(r -> (T) r.resource)
                    .collect(Collectors.toSet());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Release a given resource and the children only owned by it
     *
     * @param id the resource id
     * @param callRelease true to run the release operations of the released resources
     * @return true if a resource with that id was registered
     */
    public boolean release(String id, boolean callRelease) {
        try {
            writeLock.lock();
            return releaseById(id, callRelease);
        } finally {
            writeLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Resource> T register(T resource, Runnable release) {
        // computeIfAbsent keeps the first registration for an id; a later resource with the same
        // id is never stored.
        return (T) resources.computeIfAbsent(resource.getId(), k -> new Releasable(resource, release)).resource;
    }

    private void linkChild(Resource child, Resource parent) {
        // A parent link is added only when the child link is new, keeping both sides in step.
        if (parent.addChild(child)) {
            child.addParent(parent);
        }
    }

    private boolean releaseById(String id, boolean callRelease) {
        Releasable releasable = resources.remove(id);
        if (releasable != null) {
            Resource resource = releasable.resource;
            // remove parents
            resource.getParents().forEach(p -> p.removeChild(resource));
            resource.getParents().clear();
            // release resources
            releaseChildren(resource, callRelease);
            // With callRelease false the entries are still removed, just without running any
            // release operation.
            if (callRelease) {
                releasable.release.run();
            }
            return true;
        }
        return false;
    }

    /**
     * Release resources that are only owned by the current resource.
     */
    private void releaseChildren(Resource resource, boolean callRelease) {
        Set<Resource> children = resource.getChildren();
        // release children without parent
        children.forEach(c -> {
            // Children that still have another parent stay registered; only their link to this
            // resource is dropped.
            if (c.removeParent(resource) == 0) {
                releaseById(c.getId(), callRelease);
            }
        });
    }

}
