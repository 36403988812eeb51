/*
 * Unit tests for the consolidator's static helpers and its per-index cache. merge folds one
 * document into another, and getIdData extracts id values from a document. process puts satellite
 * documents into a shared static map called caches, keyed by central index name. Because that map
 * is static, each test uses a random index name and removes its entry in a finally block, along
 * with shutting down the watcher executor it passes in. Searches go through a mocked client that
 * finds no existing central documents, so consolidation relies only on the cache. The last test
 * mocks the bulk path to check how failures are retried.
 */
package io.siren.federate.consolidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.lucene.search.TotalHits;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.bulk.TransportBulkAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.TransportSearchAction;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.test.ESTestCase;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class SirenConsolidatorProcessorTests extends ESTestCase {

    public void testMergeKeepsTargetValuesAndCapsListsAtMaxMergeSize() {
        Map<String, Object> target = new HashMap<>(Map.of("name", "A", "city", "Paris", "tags", List.of("t1", "t2")));
        // This merges a source with four differing fields into the target, with a cap of 3 values
        // per list.
        SirenConsolidatorProcessor.merge(target, Map.of("name", "B", "city", "Paris", "age", 30, "tags", List.of("t3", "t4")), 3);

        // The differing names "A" and "B" become a list holding both. The equal value "Paris"
        // stays a scalar. The new key "age" is copied over as is.
        assertEquals(Set.of("A", "B"), Set.copyOf((List<?>) target.get("name")));
        assertEquals("Paris", target.get("city"));
        assertEquals(30, target.get("age"));
        // The lists t1,t2 plus t3,t4 make 4 values, so they are cut to 3. The cut is flagged by
        // setting "_siren_consolidation_truncated" to true.
        assertEquals(3, ((List<?>) target.get("tags")).size());
        assertEquals(true, target.get("_siren_consolidation_truncated"));
    }

    public void testIdDataSkipsEmptyValuesAndBlacklistsKeysUsedTooOften() {
        // The map goes from document field to id type. "none" is absent from the document, so it
        // cannot produce an entry.
        Map<String, String> idFields = Map.of("mail", "email", "num", "phone", "none", "other");
        Map<String, Object> doc = new HashMap<>(Map.of("mail", List.of("", "a@x"), "num", 42));
        // The empty string in the mail list is skipped and the next value "a@x" is used. The
        // integer 42 comes back as the string "42". With a null cache, no usage is counted.
        assertEquals(Map.of("email", "a@x", "phone", "42"), SirenConsolidatorProcessor.getIdData(idFields, doc, null));

        SirenConsolidatorCache cache = new SirenConsolidatorCache("central", null);
        // With a cache, each call counts its keys. The first 51 calls still return "a@x".
        for (int i = 0; i < 51; i++) {
            assertEquals("a@x", SirenConsolidatorProcessor.getIdData(idFields, doc, cache).get("email"));
        }
        // The 52nd call returns an empty map, so both the email key and the phone key are dropped
        // once they have been used too often.
        assertEquals(Map.of(), SirenConsolidatorProcessor.getIdData(idFields, doc, cache));
    }

    public void testDocsSharingIdsAreConsolidatedAndOldIdsDeleted() throws Exception {
        // Every search through this client returns zero hits, so nothing is found in the central
        // index.
        Client client = clientFindingNoCentralDocs();
        ScheduledThreadPoolExecutor watcher = new ScheduledThreadPoolExecutor(1);
        String index = randomAlphaOfLength(10).toLowerCase();
        Map<String, String> idFields = Map.of("mail", "email", "num", "phone");
        try {
            process(client, index, idFields, watcher, "s1", Map.of("mail", "a@x", "name", "A"));
            // s1 and s2 have no id value in common, so they produce two separate cache entries.
            process(client, index, idFields, watcher, "s2", Map.of("num", "42", "name", "B"));
            SirenConsolidatorCache cache = SirenConsolidatorProcessor.caches.get(index);
            List<String> ids = new ArrayList<>(cache.getCache().keySet());
            // The two generated entry ids are kept so the test can check which one survives the
            // merge.
            assertEquals(2, ids.size());

            // s3 carries both the mail of s1 and the number of s2, which links the two entries
            // into one.
            process(client, index, idFields, watcher, "s3", Map.of("mail", "a@x", "num", "42", "name", "C"));
            assertEquals(1, cache.getSize());
            String kept = cache.getCache().keySet().iterator().next();
            // The lexicographically smallest of the two ids is kept. The larger one is queued in
            // deletes so the old central document can be removed.
            assertEquals(ids.stream().min(String::compareTo).get(), kept);
            assertEquals(Set.of(ids.stream().max(String::compareTo).get()), cache.getDeletes());
            Map<String, Object> merged = cache.getCache().get(kept).getRight();
            assertEquals(Set.of("A", "B", "C"), Set.copyOf((List<?>) merged.get("name")));
            // The names of all three docs end up in the merged entry, and the source id count is
            // 3.
            assertEquals(3, merged.get("_siren_consolidated_sourceIds_count"));
        } finally {
            SirenConsolidatorProcessor.caches.remove(index);
            watcher.shutdownNow();
            assertTrue(watcher.awaitTermination(10, TimeUnit.SECONDS));
        }
    }

    public void testDocWithoutIdAndDocsWithSeveralIdValuesAreConsolidated() throws Exception {
        Client client = clientFindingNoCentralDocs();
        ScheduledThreadPoolExecutor watcher = new ScheduledThreadPoolExecutor(1);
        String index = randomAlphaOfLength(10).toLowerCase();
        Map<String, String> idFields = Map.of("mail", "email", "num", "phone");
        try {
            process(client, index, idFields, watcher, "s1", Map.of("mail", "a@x", "num", "42"));
            // This doc has no satellite id. It still links to s1 through the shared number 42, and
            // it brings in "b@x".
            process(client, index, idFields, watcher, null, Map.of("mail", "b@x", "num", "42"));
            process(client, index, idFields, watcher, "s3", Map.of("mail", "a@x"));
            // s3 joins through "a@x" and s4 through "b@x". "b@x" came only from the doc without a
            // satellite id, so all four docs collapse into one entry.
            process(client, index, idFields, watcher, "s4", Map.of("mail", "b@x"));
            SirenConsolidatorCache cache = SirenConsolidatorProcessor.caches.get(index);
            assertEquals(1, cache.getSize());
            Map<String, Object> merged = cache.getCache().values().iterator().next().getRight();
            // The doc with no satellite id adds nothing to the source id list, which holds only
            // s1, s3 and s4.
            assertEquals(Set.of("s1", "s3", "s4"), Set.copyOf((List<?>) merged.get("_siren_consolidated_sourceIds")));
        } finally {
            SirenConsolidatorProcessor.caches.remove(index);
            watcher.shutdownNow();
            assertTrue(watcher.awaitTermination(10, TimeUnit.SECONDS));
        }
    }

    public void testCreateNewDocsFalseOnlyMergesIntoRelatedDocs() throws Exception {
        Client client = clientFindingNoCentralDocs();
        ScheduledThreadPoolExecutor watcher = new ScheduledThreadPoolExecutor(1);
        String index = randomAlphaOfLength(10).toLowerCase();
        Map<String, String> idFields = Map.of("mail", "email");
        try {
            // The fourth argument is passed false here. With no cache yet for this index, the call
            // creates nothing, not even a cache entry.
            SirenConsolidatorProcessor.process(idFields, index, client, false, new HashMap<>(Map.of("mail", "a@x")), "s1", "p1", 50, 10000, watcher);
            assertNull(SirenConsolidatorProcessor.caches.get(index));

            // s2 goes through the helper with true and creates the entry that later calls can
            // merge into.
            process(client, index, idFields, watcher, "s2", Map.of("mail", "a@x"));
            SirenConsolidatorProcessor.process(idFields, index, client, false, new HashMap<>(Map.of("mail", "a@x")), "s3", "p1", 50, 10000, watcher);
            // s3 shares "a@x" and is merged in. s4's "b@x" matches no entry, so with false it is
            // dropped instead of starting a new one.
            SirenConsolidatorProcessor.process(idFields, index, client, false, new HashMap<>(Map.of("mail", "b@x")), "s4", "p1", 50, 10000, watcher);
            SirenConsolidatorCache cache = SirenConsolidatorProcessor.caches.get(index);
            assertEquals(1, cache.getSize());
            Map<String, Object> merged = cache.getCache().values().iterator().next().getRight();
            assertEquals(Set.of("s2", "s3"), Set.copyOf((List<?>) merged.get("_siren_consolidated_sourceIds")));
        } finally {
            SirenConsolidatorProcessor.caches.remove(index);
            watcher.shutdownNow();
            assertTrue(watcher.awaitTermination(10, TimeUnit.SECONDS));
        }
    }

    public void testBulkIndexFailingEveryAttemptIsThrown() {
        Client client = mock(Client.class);
        ActionFuture<BulkResponse> future = mock(ActionFuture.class);
        BulkResponse response = mock(BulkResponse.class);
        // Every bulk response reports failures, so every attempt fails.
        when(response.hasFailures()).thenReturn(true);
        when(response.buildFailureMessage()).thenReturn("mapper_parsing_exception");
        when(future.actionGet(any(TimeValue.class))).thenReturn(response);
        when(client.execute(eq(TransportBulkAction.TYPE), any(BulkRequest.class))).thenReturn(future);
        HashMap<String, ImmutablePair<String, Map<String, Object>>> docs = new HashMap<>(Map.of("c1", new ImmutablePair<>("c1", Map.of("age", "abc"))));

        // Once all attempts fail, the exception carries the bulk failure message.
        ElasticsearchException e = expectThrows(ElasticsearchException.class, () -> SirenConsolidatorProcessor.bulkIndexDocs("central", docs, client));
        assertEquals("mapper_parsing_exception", e.getMessage());
        // The bulk request is sent exactly 5 times before bulkIndexDocs gives up.
        verify(client, times(5)).execute(eq(TransportBulkAction.TYPE), any(BulkRequest.class));
    }

    private static Client clientFindingNoCentralDocs() {
        Client client = mock(Client.class);
        ActionFuture<SearchResponse> future = mock(ActionFuture.class);
        SearchResponse response = mock(SearchResponse.class);
        // The search response has an empty hit list with an exact total of 0.
        when(response.getHits()).thenReturn(SearchHits.empty(new TotalHits(0, TotalHits.Relation.EQUAL_TO), 0));
        when(future.actionGet(any(TimeValue.class))).thenReturn(response);
        when(client.execute(eq(TransportSearchAction.TYPE), any(SearchRequest.class))).thenReturn(future);
        return client;
    }

    private static void process(Client client, String index, Map<String, String> idFields, ScheduledThreadPoolExecutor watcher,
                                String satelliteId, Map<String, Object> doc) {
        // The document is copied into a HashMap because Map.of gives an immutable map. The fourth
        // argument is fixed at true, and processor "p1" and the two numeric settings are the same
        // for every test.
        SirenConsolidatorProcessor.process(idFields, index, client, true, new HashMap<>(doc), satelliteId, "p1", 50, 10000, watcher);
    }
}
