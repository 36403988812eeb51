/*
 * Ingest processor that folds each incoming satellite document into a consolidated document in a
 * central index. It reads the configured id fields, looks up related documents both in the central
 * index by term search and in a per-index in-memory cache, and merges them all into the incoming
 * fields. It then marks the related ids for deletion and caches the result under the lowest
 * related id. Caches are static and shared by every processor instance, and all access to them
 * holds the class lock. They are written out when they reach the size limit, when a background
 * watcher finds one idle, or when a processor configured with clearCache runs. The pipeline
 * document passes through, and consolidated output reaches the index only through the bulk writes.
 */
package io.siren.federate.consolidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.refresh.RefreshAction;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.bulk.TransportBulkAction;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.ConfigurationUtils;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class SirenConsolidatorProcessor extends AbstractProcessor {

    public static final String TYPE = "siren-consolidator";
    private static final Logger logger = LogManager.getLogger(SirenConsolidatorProcessor.class);

    /**
     * Keyed by central index name. Both process (static synchronized) and the watcher and
     * clearCache blocks lock SirenConsolidatorProcessor.class, so all three are serialized on the
     * same lock.
     */
    protected static final Map<String, SirenConsolidatorCache> caches = new HashMap<>();
    private SirenConsolidatorPlugin plugin;


    private final Map<String, String> idFields; //Satellite doc field name -> central doc field name
    private final String indexField;
    private final String docField;
    private final boolean excludeSourceIdField;
    private final boolean createNewDocs;
    /**
     * When true, execute only flushes and drops every cache, and consolidates nothing.
     */
    protected final boolean clearCache;
    /**
     * Stored in each consolidated document's _siren_consolidated_sources field, so merged
     * documents list every processor that contributed to them.
     */
    protected String processorId;
    /**
     * One scheduled task per index name. Entries are only ever added, so a later document for the
     * same index reuses the first watcher even after that index's cache has been removed.
     */
    private static final Map<String, ScheduledFuture> centralIndexWatchers= new HashMap<>();
    /**
     * Each processor instance owns a single-thread scheduler. An index's watcher runs on the
     * scheduler of whichever processor first scheduled it.
     */
    private final ScheduledThreadPoolExecutor watcherExecuter;


    private static void addCentralIndexWatcher(String index, ScheduledThreadPoolExecutor watcherExecuter){
        // The check and the put are not atomic by themselves; process calls this while holding the
        // class lock.
        if (centralIndexWatchers.get(index) == null) {
            centralIndexWatchers.put(index, watcherExecuter.scheduleWithFixedDelay(()->{
                synchronized (SirenConsolidatorProcessor.class) {
                    SirenConsolidatorCache cache = caches.get(index);
                    // The isEmpty test runs first, so timeSinceLastUpdate is reached only after
                    // addDoc has set lastUpdateTime. Because checks are 10 s apart, a cache last
                    // touched just after one check is flushed at the check about 20 s later.
                    if (cache != null && !cache.getCache().isEmpty() && cache.timeSinceLastUpdate() > 10000 && !cache.isFlushingInProgress()) {
                        // A failed flush is logged here, as a throw would end this watcher.
                        try {
                            caches.get(index).flush();
                        } catch (ElasticsearchException e) {
                            logger.error("flushing the cache for index [" + index + "] failed", e);
                        }
                        // Runs whether the flush succeeded or its failure was logged, so the next
                        // document for this index starts a fresh cache with fresh key counts.
                        caches.remove(index);
                    }
                }
            }, 0, 10000, TimeUnit.MILLISECONDS));

        }
    }


    //Map<targetIdField, targetIdValue>
    protected static Map<String, String> getIdData(Map<String, String> idFields, Map<String, Object> doc, SirenConsolidatorCache cache){
        //Collect relevant info for this doc
        Map<String, String> targetIdFieldToValue = new HashMap<>();

        idFields.entrySet().forEach(entry -> {
            String field = entry.getKey();
            // A single value is wrapped in a one-element list. A missing field yields a list
            // holding null, which the null check below skips.
            List<Object> sourceIds = doc.get(field) instanceof List ? (List<Object>) doc.get(field) : Arrays.asList(doc.get(field));

            for (Object sourceIdObj : sourceIds) {
                String sourceId = null;
                try {
                    // Strings are used as they are and Integers become decimal text. Any other
                    // type, such as a Long, is logged and skipped because sourceId stays null.
                    sourceId = (String) sourceIdObj;
                } catch (ClassCastException e) {
                    try {
                        sourceId = Integer.toString((Integer) sourceIdObj);
                    } catch (ClassCastException e2) {
                        logger.error("idFields values must be integers or strings: " + doc.get(field).toString());
                    }
                }
                //Skip null or empty
                if (sourceId == null || sourceId.equals("")) continue;

                //If there is a cache, and key is blacklisted, don't add to targetIdField
                if (cache != null){
                    // Keys are "targetField$value". The count is raised only when the key passes,
                    // so a key can contribute to 51 lookups per cache generation.
                    if (! cache.keyIsBlacklisted(entry.getValue() + "$" + sourceId)){
                        // Only one value is kept per target field, so with idFields {cust:
                        // customer_id} and cust = ["7","9"] the result is {customer_id: "9"}. The
                        // same overwrite happens when two source fields map to one target field.
                        targetIdFieldToValue.put(entry.getValue(), sourceId);
                        cache.updateKeycount(entry.getValue() + "$" + sourceId);
                    }
                }
                //If no cache, don't check if key is blacklisted
                else{
                    // With a null cache nothing is counted, so building the consolidated
                    // document's keys does not use up the limit.
                    targetIdFieldToValue.put(entry.getValue(), sourceId);
                }
            }

        });
        return targetIdFieldToValue;
    }


    public static synchronized void process(Map<String, String> idFields, String index, Client client, boolean createNewDocs, Map<String, Object> satelliteDoc,
                                            String satelliteId, String processorId, long maxMergeSize, long maxCache, ScheduledThreadPoolExecutor watcherExecuter){

        //Get cache for index - create new if doesn't exist
        SirenConsolidatorCache cache = caches.getOrDefault(index, new SirenConsolidatorCache(index, client));
        caches.put(index, cache);

        //Get all current docs related to source doc
        Map<String, Map<String, Object>> currDocs = new HashMap<>();

        // This call counts the keys it returns against the blacklist limit.
        Map<String, String> idData = getIdData(idFields, satelliteDoc, cache);

        //Get docs matching on ID fields from index:
        List<SearchHit> matchingDocs = getMatchingDocs(idData, index, client);
        matchingDocs.forEach(matchingDoc -> currDocs.put(matchingDoc.getId(), matchingDoc.getSourceAsMap()));

        //Get docs from the same index but from cache (match on ID fields only, satelliteId doesn't matter)
        Set<String> keys = new HashSet<>();
        idData.entrySet().forEach(entry -> keys.add(entry.getKey() + "$" + entry.getValue()));
        // Cache entries are added after index hits, so a cached version replaces an index hit that
        // has the same id.
        cache.getCachedDocsByKey(keys).forEach(docTuple -> currDocs.put(docTuple.getLeft(), docTuple.getRight()));

        //Remove any deleted docs: (i.e. merged in-memory)
        cache.getDeletes().forEach(removeId -> currDocs.remove(removeId));

        // Without createNewDocs, a satellite with no related doc is left out, and a cache made
        // for it alone is dropped.
        if (currDocs.isEmpty() && !createNewDocs) {
            // Only a cache that is still empty is dropped, so one that holds pending work is kept.
            if (cache.getSize() == 0) caches.remove(index);
            return;
        }

        //Set uuid for consolidated doc as lowest key from related docs, or make new:
        String uuid = currDocs.isEmpty() ? UUID.randomUUID().toString() : Collections.min(currDocs.keySet());


        //Merge satellite doc w/ any related docs:
        satelliteDoc.put("_siren_consolidated_sources", processorId);
        // With no _id in the metadata the field is left unset, and merged documents supply it if
        // they have one.
        if (satelliteId != null) satelliteDoc.put("_siren_consolidated_sourceIds", satelliteId);
        // currDocs is a HashMap, so the merge order, and thus which values survive merge's size
        // cap, follows its iteration order.
        for (Map<String, Object> inputDoc: currDocs.values()){
            merge(satelliteDoc, inputDoc, maxMergeSize);
        }

        Object sourceIds = satelliteDoc.get("_siren_consolidated_sourceIds");
        // A list gives its size, and any other value, including an absent field, counts as 1. For
        // example, ["s1","s2","s3"] gives 3.
        satelliteDoc.put("_siren_consolidated_sourceIds_count", sourceIds instanceof List ? ((List)sourceIds).size() : 1);

        //Any docs read-in from index or cache are marked for deletion & removed from cache:
        for (String deletionId : currDocs.keySet()) cache.removeDoc(deletionId);
        // Every related id is queued, including uuid, which the next step takes back out so the
        // surviving id is not deleted at flush.
        cache.addDeletes(currDocs.keySet());

        //Remove central doc id from delete cache
        cache.removeDelete(uuid);

        //Add consolidated doc to cache & return:
        keys.clear();
        // Keys are rebuilt from the merged document, whose id fields may now hold values from
        // every related document.
        idData = getIdData(idFields, satelliteDoc, null); //don't exclude if blacklisted here
        idData.entrySet().forEach(entry -> keys.add(entry.getKey() + "$" + entry.getValue()));
        // getIdData keeps one value per target field, so this loop adds a key for every String or
        // Integer value in each list. Later satellites that share any of those ids then find this
        // document in the cache. Empty strings are skipped, as in getIdData.
        idFields.forEach((field, targetField) -> {
            Object value = satelliteDoc.get(field);
            for (Object id : value instanceof List ? (List<Object>) value : Arrays.asList(value)) {
                if ((id instanceof String && !"".equals(id)) || id instanceof Integer) keys.add(targetField + "$" + id);
            }
        });
        cache.addDoc(uuid, satelliteDoc, keys);

        //Add central index watcher for index
        addCentralIndexWatcher(index, watcherExecuter);

        //If cache max reached, clear out to index:
        if (cache.getSize() >= maxCache) {
            cache.flush();
            caches.remove(index);
        }
    }


    /**
     * Only stores the configuration. The scheduler created here is used by addCentralIndexWatcher
     * for indexes first seen through this instance.
     */
    public SirenConsolidatorProcessor(String tag, String description, SirenConsolidatorPlugin plugin,
                                      String indexField, Map<String, String> idFields, String docField,
                                      boolean excludeSourceIdField, boolean createNewDocs, boolean clearCache, String processorId)
            throws Exception {
        super(tag, description);
        this.plugin = plugin;

        this.idFields = idFields;
        this.indexField = indexField;
        this.docField = docField;
        this.excludeSourceIdField = excludeSourceIdField;
        this.createNewDocs = createNewDocs;
        this.clearCache = clearCache;
        this.processorId = processorId;
        this.watcherExecuter = new ScheduledThreadPoolExecutor(1);
    }

    public IngestDocument execute(IngestDocument ingestDocument) throws Exception{

        //Used to flush and clear all caches
        if (clearCache) {
           logger.debug("FLUSHING AND CLEARING ALL CACHES");
           synchronized (SirenConsolidatorProcessor.class) {
               // If a flush throws, the loop ends before later caches are flushed and before the
               // map is cleared.
               for (String cacheId : caches.keySet()) {
                   SirenConsolidatorCache cache = caches.get(cacheId);
                   cache.flush();
               }
               caches.clear();
           }
           return ingestDocument;
        }

        // May be null when the document has no _id. process then leaves
        // _siren_consolidated_sourceIds unset.
        String satelliteId = (String) ingestDocument.getMetadata().get(IngestDocument.Metadata.ID.getFieldName());
        // With indexField set, the central index is named by that field's value in the document;
        // otherwise it is the index the document is being ingested into.
        String index = indexField != null ? ingestDocument.getFieldValue(indexField, String.class) : (String) ingestDocument.getMetadata().get(IngestDocument.Metadata.INDEX.getFieldName());

        Client client = plugin.getClient();

        //Get doc out of metadata or contents
        Map<String, Object> doc = new HashMap<>();
        if (docField == null){
            // Fields starting with "_" are skipped, which leaves out metadata such as _index and
            // _id and any _siren_ bookkeeping fields carried on the source.
            for (Map.Entry<String, Object> entry : ingestDocument.getSourceAndMetadata().entrySet()){
                String key = entry.getKey();
                if (key.startsWith("_")) continue;
                // With excludeSourceIdField the configured id fields are left out of the copy.
                if (idFields.containsKey(key) && this.excludeSourceIdField) continue;
                doc.put(key, entry.getValue());
            }
        } else {
            // With docField set, a copy of that field's map is used as the document, and
            // excludeSourceIdField has no effect.
            doc = new HashMap<>(ingestDocument.getFieldValue(docField, HashMap.class));
        }
        //remove empty fields
        List<String> uselessKeys = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing from doc while
        // iterating its entry set would throw. For example, {a:"", b:null, c:"x"} becomes {c:"x"}.
        for (Map.Entry<String, Object> entry: doc.entrySet()){
            if (entry.getValue() == null || "".equals(entry.getValue())) uselessKeys.add(entry.getKey());
        }
        for (String key : uselessKeys) doc.remove(key);
        // Limits are read from the plugin on each call rather than stored in the processor.
        process(idFields, index, client, createNewDocs, doc, satelliteId, processorId, plugin.getMaxMergeSize(), plugin.getMaxCacheSize(), watcherExecuter);

        return ingestDocument;
    }


    //Gets central docs matching ID data from index
    private static List<SearchHit> getMatchingDocs(Map<String, String> targetIdFieldToValue, String index, Client client){
        // An empty bool query would match every document in the index, so no search is sent when
        // there are no ids.
        if (targetIdFieldToValue.entrySet().isEmpty()) return new ArrayList<>();

        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        targetIdFieldToValue.entrySet().forEach(entry -> {
            String targetIdField = entry.getKey();
            String sourceIdValue = entry.getValue();
            // should clauses make a document match when any single id term matches. Term queries
            // compare the exact stored value.
            boolQuery.should(QueryBuilders.termQuery(targetIdField, sourceIdValue));
        });

        searchSourceBuilder.query(boolQuery);
        searchRequest.source(searchSourceBuilder);

        ActionFuture<SearchResponse> af = client.execute(TransportSearchAction.TYPE, searchRequest);
        // Blocks the ingest thread for up to five minutes waiting for the search.
        SearchResponse response = af.actionGet(TimeValue.timeValueMinutes(5));
        Long total = response.getHits().getTotalHits().value;
        logger.debug(total + " docs returned from central index: " + index);
        // When more docs match than the first page returned, the search is repeated with the size
        // set to the reported total.
        if (total > response.getHits().getHits().length) {
            // Search responses are reference counted, so the first one is released before the
            // variable is reused.
            response.decRef();
            searchSourceBuilder.size(total.intValue());
            response = client.execute(TransportSearchAction.TYPE, searchRequest).actionGet(TimeValue.timeValueMinutes(5));
        }
        // asUnpooled gives hits that stay readable after the response is released on the next
        // line.
        List<SearchHit> hits = new ArrayList<>(Arrays.asList(response.getHits().asUnpooled().getHits()));
        response.decRef();

        return hits;
    }


    //Merge values from individual doc into targetDoc
    protected static void merge(Map<String, Object> targetDoc, Map<String, Object> inputDoc, long maxMergeSize){

        inputDoc.entrySet().forEach(entry -> {
            String field = entry.getKey();
            Object sourceVal = entry.getValue();

            //If field DNE in central doc, just add it and return
            if (!targetDoc.containsKey(field)) {
                // An absent field takes the source value as it is, whether a list or a single
                // value.
                targetDoc.put(field, sourceVal);
            //If field exists, do some merging
            } else {
                Object targetVal = targetDoc.get(field);

                //If same single value in both, skip it:
                if (targetVal.equals(sourceVal)) return;

                //Otherwise, set of values across doc/central doc:
                Set<Object> newTargetVal = new HashSet<>();
                //set includes targetval
                if (targetVal instanceof List){
                    newTargetVal.addAll((List<Object>) targetVal);
                } else{
                    newTargetVal.add(targetVal);
                }

                //union with sourceVal
                if (sourceVal instanceof List){
                    // The size test counts source elements before duplicates are removed. With a
                    // limit of 50, 48 target values and 5 source values set the flag, even if some
                    // of those 5 are duplicates.
                    if (((List<Object>) sourceVal).size() + newTargetVal.size() > maxMergeSize){
                        logger.debug("Limiting size of " + field + " to " + maxMergeSize);
                        targetDoc.put("_siren_consolidation_truncated", true);
                    }
                    // Only the first (limit − current size) source elements are added, so 48 of 50
                    // admits two. Math.max keeps the count at zero when the target already holds
                    // more than the limit, since Stream.limit throws on a negative count.
                    newTargetVal.addAll(Arrays.asList(((List<Object>) sourceVal).stream()
                            .limit(Math.max(0, maxMergeSize - newTargetVal.size())).toArray()));

                } else{
                    // A single source value is added without checking the limit.
                    newTargetVal.add(sourceVal);
                }
                targetDoc.put(field, new ArrayList<>(newTargetVal));
            }
        });
    }


    protected static void bulkIndexDocs(String index, HashMap<String, ImmutablePair<String, Map<String, Object>>> cache, Client client){
        logger.debug("Indexing " + cache.size() + " docs to index:" + index);
        BulkRequest bulkRequest = new BulkRequest();

        for (ImmutablePair<String, Map<String, Object>> cacheItem : cache.values()){
            // Each pair becomes an index request under its own id, replacing any document with
            // that id.
            IndexRequest indexRequest = new IndexRequest(index).id(cacheItem.getLeft());
            bulkRequest.add(indexRequest.source(cacheItem.getRight()));
        }
        boolean success = false;
        int retries = 0;
        bulkRequest.timeout("5m");
        // Up to 5 attempts, each resending the whole request. If all of them report failures, the
        // last failures are thrown.
        while (retries < 5 && !success){
            // Every attempt resends every item, including ones that already succeeded; since each
            // is indexed by id, a resend rewrites the same document.
            BulkResponse response = client.execute(TransportBulkAction.TYPE, bulkRequest).actionGet(TimeValue.timeValueMinutes(5));
            logger.debug("BULK INDEX RESPONSE: " + response.toString());
            if (response.hasFailures()){
                logger.debug("BULK INDEX FAILURES: " + response.buildFailureMessage());
                retries++;
                // Inside flush this throw passes through its finally block, so the cache is reset
                // even though the write failed.
                if (retries == 5) throw new ElasticsearchException(response.buildFailureMessage());
            } else{
                success = true;
            }
        }

    }

    protected static void bulkDeleteDocs(String index, Set<String> deleteHashset, Client client){
        BulkRequest bulkRequest = new BulkRequest();

        // One delete per queued id. Failures in the response are only logged below, and nothing is
        // retried or thrown.
        for (String docId : deleteHashset){
            DeleteRequest deleteRequest = new DeleteRequest(index, docId);
            bulkRequest.add(deleteRequest);
        }

        bulkRequest.timeout("5m");
        BulkResponse response = client.execute(TransportBulkAction.TYPE, bulkRequest).actionGet(TimeValue.timeValueMinutes(5));
        logger.debug("BULK DELETE RESPONSE: " + response.toString());

    }

    /**
     * Makes the preceding writes visible to search, so the next getMatchingDocs sees the deletions
     * and the newly indexed documents.
     */
    protected static void refresh(Client client, String index){
        RefreshRequest refreshRequest = new RefreshRequest(index);
        ActionFuture<BroadcastResponse> af = client.execute(RefreshAction.INSTANCE, refreshRequest);
        BroadcastResponse response = af.actionGet(TimeValue.timeValueMinutes(5));

        int totalShards = response.getTotalShards();
        int successfulShards = response.getSuccessfulShards();
        int failedShards = response.getFailedShards();
        DefaultShardOperationFailedException[] failures = response.getShardFailures();

        logger.debug("REFRESHRESPONSE: : " + response.getStatus());
        // Shard failures are only logged, so the caller goes on even if the refresh was partial.
        if (failedShards > 0) logger.error("REFRESH: totalShards: " + totalShards + "successfulShards: "+ successfulShards + "failedShards: " + failedShards);
        Arrays.stream(failures).forEach(s -> logger.info("REFRESH: failed on shard " + s.shardId() + ": " + s.toString()));

    }

    @Override
    public String getType(){
        return TYPE;
    }

    /**
     * Builds a processor from pipeline configuration. idFields and processorId must be present;
     * excludeSourceIdField defaults to false, createNewDocs to true and clearCache to false, and
     * indexField and docField may be absent.
     */
    public static final class Factory implements Processor.Factory{

        private SirenConsolidatorPlugin plugin;
        Factory(SirenConsolidatorPlugin plugin){
            this.plugin = plugin;
        }

        @Override
        public SirenConsolidatorProcessor create(Map<String, Processor.Factory> registry, String tag,
                                                 String description, Map<String, Object> config) throws Exception {
            return new SirenConsolidatorProcessor (tag, description, plugin,
                    ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "indexField"),
                    ConfigurationUtils.readMap(TYPE, tag, config, "idFields"),
                    ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "docField"),
                    ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "excludeSourceIdField",  false),
                    ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "createNewDocs", true),
                    ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "clearCache", false),
                    ConfigurationUtils.readStringProperty(TYPE, tag, config, "processorId")
            );
        }
    }
}
