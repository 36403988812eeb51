package io.siren.federate.core.action.fingerprint;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.test.ESTestCase;

/**
 * The fingerprint job sends one request per shard; a shard under a search lock gets the id of the reader context
 * that the lock pinned, so the fingerprint sees the locked point in time on every node.
 */
public class FingerprintRequestTests extends ESTestCase {

    public void testShardRequestKeepsItsLockedContextOnTheWireAndAQueryIsRequired() throws IOException {
        NamedWriteableRegistry registry = new NamedWriteableRegistry(new SearchModule(Settings.EMPTY, List.of()).getNamedWriteables());
        FingerprintRequest request = new FingerprintRequest();
        assertEquals(List.of("Query is missing"), request.validate().validationErrors());
        request.setQuery(QueryBuilders.termQuery("f", "v"));
        assertNull(request.validate());

        ShardId shardId = new ShardId("index", "_na_", 0);
        for (ShardSearchContextId contextId : new ShardSearchContextId[] { new ShardSearchContextId("session", 7L), null }) {
            FingerprintRequest.FingerprintShardRequest shardRequest = new FingerprintRequest.FingerprintShardRequest(shardId, contextId, request);
            FingerprintRequest.FingerprintShardRequest copy = copyWriteable(shardRequest, registry, FingerprintRequest.FingerprintShardRequest::new);
            assertEquals(shardRequest, copy);
            assertEquals(contextId, copy.getContextId());
        }
    }
}
