/*
 * Holds, for one central index, the consolidated documents waiting to be written, the ids of index
 * documents waiting to be deleted, and a lookup from "field$value" keys to cached document ids.
 * The processor adds and removes documents and deletes while merging, and uses getCachedDocsByKey
 * to find related documents that are not yet in the index. flush sends the deletes, then the
 * cached documents, to the index and resets the maps. lastUpdateTime is set by every add or remove
 * and drives the idle check of the index watcher. keyCounts tracks how often each key has been
 * looked up and caps reuse of a key.
 */
package io.siren.federate.consolidator;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;

public class SirenConsolidatorCache {
    private String centralIndex;
    private Set<String> deletes;
    /**
     * Cache id mapped to a pair of that same id and the document's field map; bulkIndexDocs writes
     * each pair under its left-hand id.
     */
    private HashMap<String, ImmutablePair<String, Map<String, Object>>> cache;
    /**
     * A key maps to every cached id filed under it. removeDoc drops a key once its id set empties,
     * so no key is left with an empty set.
     */
    private HashMap<String, HashSet<String>> keyToId;
    private Instant lastUpdateTime = null;
    private boolean flushingInProgress = false;

    private Client client;

    /**
     * Lookup counts per key. They are reset only by clear, so a key blocked in one cache
     * generation is usable again after a flush.
     */
    private Map<String, Integer> keyCounts;
    private static final Logger logger = LogManager.getLogger(SirenConsolidatorProcessor.class);

    public SirenConsolidatorCache(String centralIndex, Client client){
        this.centralIndex = centralIndex;
        this.deletes = new HashSet<>();
        this.cache = new HashMap<>();
        this.keyToId = new HashMap<>();
        this.client = client;
        this.keyCounts = new HashMap<>();
    }

    protected void clear(){
        this.deletes = new HashSet<>();
        this.cache = new HashMap<>();
        this.keyToId = new HashMap<>();
        this.keyCounts = new HashMap<>();
    }

    protected void addDoc(String id, Map<String, Object> doc, Set<String> keys){
        keys.forEach(key -> {
            // getOrDefault returns a fresh set for a new key without storing it, so the put
            // afterwards is what registers it. Re-adding an id to a key is harmless because the
            // set ignores duplicates.
            HashSet<String> idSet = keyToId.getOrDefault(key, new HashSet<>());
            idSet.add(id);
            keyToId.put(key, idSet);
        });
        // An existing entry with the same id is replaced by this document.
        cache.put(id, new ImmutablePair<>(id, doc));
        lastUpdateTime = Instant.now();
    }

    protected void removeDoc(String id){
        cache.remove(id);
        // Copies the key set into a list first, because removing keys from keyToId while streaming
        // its own key set would throw ConcurrentModificationException. Every key is visited, so
        // the cost grows with the number of keys.
        keyToId.keySet().stream().collect(Collectors.toList()).forEach(key -> {
            Set<String> idSet = keyToId.get(key);
            idSet.remove(id);
            if (idSet.isEmpty()) keyToId.remove(key);
        });
        lastUpdateTime = Instant.now();
    }

    //Flush cache to index
    protected synchronized void flush(){
        this.flushingInProgress = true;
        logger.debug("FLUSHING CACHE for index: " + this.centralIndex);

        // Deletes go out before indexing, so an id that is in both sets ends up holding the newly
        // indexed document. The refresh makes the deletions visible to later searches.
        if (!deletes.isEmpty()) SirenConsolidatorProcessor.bulkDeleteDocs(centralIndex, deletes, client);
        SirenConsolidatorProcessor.refresh(client, centralIndex);
        try {
            if (!cache.isEmpty()) SirenConsolidatorProcessor.bulkIndexDocs(centralIndex, cache, client);
            SirenConsolidatorProcessor.refresh(client, centralIndex);
        } finally {
            // Only the maps are reset; lastUpdateTime keeps its value. A failed bulk is thrown
            // after the reset, so neither the documents that failed nor the emptied cache that
            // stays in the map block the next flush.
            this.clear();
            this.flushingInProgress = false;
        }
    }

    protected long timeSinceLastUpdate(){
        return Duration.between(lastUpdateTime, Instant.now()).toMillis();
    }

    /**
     * Takes the union of ids over all given keys, so each document is returned once. For example,
     * "a$1"→{x} and "b$2"→{x,y} return x and y. Ids absent from the cache and unknown keys are
     * skipped.
     */
    protected List<ImmutablePair<String, Map<String, Object>>> getCachedDocsByKey(Set<String> keys){
        List<ImmutablePair<String, Map<String, Object>>> docs = new ArrayList<>();
        Set<String> allIds = new HashSet<>();

        keys.forEach(key ->{
            Set<String> ids = keyToId.get(key);
            if (ids != null) allIds.addAll(ids);
        });
        for (String id: allIds){
            ImmutablePair<String, Map<String, Object>> doc = cache.get(id);
            if (doc != null) docs.add(doc);
        }
        return docs;
    }

    /**
     * Returns the live set, not a copy, so callers see later additions and removals until clear
     * replaces it.
     */
    protected Set<String> getDeletes(){
        return this.deletes;
    }

    protected void addDeletes(Set<String> deletesToAdd){
        deletes.addAll(deletesToAdd);
        this.lastUpdateTime = Instant.now();
    }

    protected void removeDelete(String delete){
        deletes.remove(delete);
        this.lastUpdateTime = Instant.now();
    }

    protected int getSize(){
        return cache.size();
    }

    /**
     * Returns the live map. clear swaps in new maps, so a reference held across a flush points at
     * the old one.
     */
    protected HashMap<String, ImmutablePair<String, Map<String, Object>>> getCache() {
        return cache;
    }

    protected HashMap<String, HashSet<String>> getKeyToId() {
        return keyToId;
    }

    protected void updateKeycount(String key){
        keyCounts.put(key, keyCounts.getOrDefault(key, 0) + 1);
    }

    /**
     * The check comes before updateKeycount, so a key passes on lookups 1 to 51 and is refused
     * from the 52nd until the next clear.
     */
    protected boolean keyIsBlacklisted(String key){
        return keyCounts.getOrDefault(key,0) > 50;
    }

    public boolean isFlushingInProgress() {
        return flushingInProgress;
    }
}
