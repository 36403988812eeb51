/*
 * A registry of resources by id, each paired with a release action, that frees resources along
 * their dependency links. Releasing a resource detaches it from its parents, then releases each
 * child whose last parent it was, recursively. After that it runs the resource's own release
 * action if asked to.
 */
package io.siren.federate.core.planner.engine.resource;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.client.internal.Client;

public class ResourceManager {

    private final Client client;
    private final Map<String, ReleasableResource> releasables;

    private record ReleasableResource(Resource resource, Runnable release) {

    }

    public ResourceManager(Client client) {
        this.client = client;
        this.releasables = new ConcurrentHashMap<>();
    }

    public Resource acquire(Resource resource) {
        // Registers the resource with a release action that does nothing.
        return register(resource, () -> { });
    }

    public Resource register(Resource resource, Runnable release) {
        // The first registration of an id wins. A later one returns the stored resource, and its
        // release action is discarded.
        return releasables.computeIfAbsent(resource.getId(), key -> new ReleasableResource(resource, release)).resource;
    }

    public Resource getResource(String id) {
        ReleasableResource releasableResource = releasables.get(id);
        if (releasableResource == null) {
            throw new IllegalArgumentException("Resource [" + id + "] doesn't exist");
        }
        return releasableResource.resource;
    }

    public boolean release(String id, boolean callRelease) {
        // Removing the entry first makes a repeated release of the same id return false and keeps
        // the recursion from revisiting it.
        ReleasableResource releasable = releasables.remove(id);
        if (releasable != null) {
            Resource resource =releasable.resource;
            resource.getParents().forEach(p -> p.removeChild(resource));
            resource.getParents().clear();

            // Children are released before this resource's own action. If A is the only parent of
            // B and B the only parent of C, releasing A runs C's action, then B's, then A's.
            releaseDependents(resource, callRelease);

            if (callRelease) {
                releasable.release.run();
            }

            return true;
        }
        return false;
    }

    private void releaseDependents(Resource resource, boolean callRelease) {
        Set<Resource> children = resource.getChildren();
        children.forEach( c -> {
            // A child that still has another parent stays registered.
            if (c.removeParent(resource) == 0) {
                release(c.getId(), callRelease);
            }
        });
    }

    public void addDependency(Resource parent, Resource child) {
        // The back link is added only when the child is new, so addParent's duplicate assertion
        // does not trip on a repeated call.
        if (parent.addChild(child)) {
            child.addParent(parent);
        }
    }

    public Client getClient() {
        return client;
    }

}
