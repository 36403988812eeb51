package io.siren.federate.core.planner.aqp.scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The resources of the jobs of a planner: search locks, staged data, plan nodes... Each is
 * registered under its kind and id, and may be owned by other resources. Releasing a resource
 * releases in turn every resource it owned that has no other owner left, and runs the release
 * callback of each.
 */
public class Blackboard {

    private static final Logger LOGGER = LogManager.getLogger(Blackboard.class);

    private record Slot(ResourceType type, Object id) {
    }

    private static final class Entry {
        private final Slot slot;
        private final Object resource;
        private final Consumer<Object> onRelease;
        private final Set<Entry> owners = new LinkedHashSet<>();
        private final Set<Entry> owned = new LinkedHashSet<>();

        private Entry(Slot slot, Object resource, Consumer<Object> onRelease) {
            this.slot = slot;
            this.resource = resource;
            this.onRelease = onRelease;
        }
    }

    private final Map<Slot, Entry> entries = new HashMap<>();
    private final Map<Object, Entry> entriesByResource = new IdentityHashMap<>();

    /**
     * The resource of the given kind and id, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public synchronized <R> R get(ResourceType type, Object id) {
        Entry entry = entries.get(new Slot(type, id));
        return entry == null ? null : (R) entry.resource;
    }

    /**
     * The resource of the given kind and id.
     *
     * @throws IllegalArgumentException when there is none
     */
    public synchronized <R> R getResource(ResourceType type, Object id) {
        R resource = get(type, id);
        if (resource == null) {
            throw new IllegalArgumentException("Resource [" + type + "][" + id + "] doesn't exist");
        }
        return resource;
    }

    public <I, R> R getOrCreate(ResourceType type, I id, Function<? super I, ? extends R> factory) {
        return getOrCreate(type, id, factory, null, null);
    }

    public <I, R> R getOrCreate(ResourceType type, I id, Function<? super I, ? extends R> factory, Object owner) {
        return getOrCreate(type, id, factory, owner, null);
    }

    /**
     * The resource of the given kind and id, created by the factory when there is none. The owner,
     * when not null, is added to its owners, and the release callback, when not null, runs once
     * the resource is released.
     */
    @SuppressWarnings("unchecked")
    public synchronized <I, R> R getOrCreate(ResourceType type, I id, Function<? super I, ? extends R> factory, Object owner,
                                             Consumer<? super R> onRelease) {
        Slot slot = new Slot(type, id);
        Entry entry = entries.get(slot);
        if (entry == null) {
            R resource = Objects.requireNonNull(factory.apply(id));
            entry = new Entry(slot, resource, onRelease == null ? null : r -> onRelease.accept((R) r));
            entries.put(slot, entry);
            entriesByResource.put(resource, entry);
        }
        if (owner != null) {
            link(entry.resource, owner);
        }
        return (R) entry.resource;
    }

    /**
     * Adds an owner to a resource: the resource is kept while the owner is registered. Both must
     * be registered.
     */
    public synchronized void link(Object resource, Object owner) {
        Entry entry = entryOf(resource);
        Entry ownerEntry = entryOf(owner);
        entry.owners.add(ownerEntry);
        ownerEntry.owned.add(entry);
    }

    /**
     * Releases the resource of the given kind and id, and every resource it owned that has no
     * other owner left. The release callbacks run only when callRelease is true. Returns false
     * when there is no such resource.
     */
    public boolean release(ResourceType type, Object id, boolean callRelease) {
        List<Entry> released = new ArrayList<>();
        synchronized (this) {
            Entry entry = entries.get(new Slot(type, id));
            if (entry == null) {
                return false;
            }
            remove(entry, released);
        }
        if (callRelease) {
            for (Entry entry : released) {
                if (entry.onRelease != null) {
                    try {
                        entry.onRelease.accept(entry.resource);
                    } catch (Exception e) {
                        LOGGER.warn(() -> "Unable to release the resource " + entry.slot, e);
                    }
                }
            }
        }
        return true;
    }

    private void remove(Entry entry, List<Entry> released) {
        entries.remove(entry.slot);
        entriesByResource.remove(entry.resource);
        for (Entry owner : entry.owners) {
            owner.owned.remove(entry);
        }
        entry.owners.clear();
        released.add(entry);
        for (Entry owned : new ArrayList<>(entry.owned)) {
            owned.owners.remove(entry);
            if (owned.owners.isEmpty() && entries.get(owned.slot) == owned) {
                remove(owned, released);
            }
        }
        entry.owned.clear();
    }

    private Entry entryOf(Object resource) {
        Entry entry = entriesByResource.get(resource);
        if (entry == null) {
            throw new IllegalArgumentException("Resource " + resource + " is not registered");
        }
        return entry;
    }
}
