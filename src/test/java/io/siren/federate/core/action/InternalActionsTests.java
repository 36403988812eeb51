/*
 * Tests two internal-action behaviours. The first is that FingerprintResponse combines its
 * per-shard fingerprints into one value that does not depend on the order of the shard responses.
 * The second is that FederateTransportInterceptor wraps an AsyncSender and gives
 * InternalActionSettings.DEFAULT_TIMEOUT to federate shard requests that carry no timeout. The
 * interceptor tests pass a recording sender to interceptSender, send through the wrapper it
 * returns, and then read back the options the recording sender got, in the order they were sent.
 */
package io.siren.federate.core.action;

import io.siren.federate.core.action.fingerprint.FingerprintResponse;
import io.siren.federate.core.action.prefilter.PrefilterRequest;
import io.siren.federate.core.action.search.lock.CreateLockRequest;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.test.ClusterServiceUtils;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.threadpool.TestThreadPool;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;

public class InternalActionsTests extends ESTestCase {

    /**
     * Sets the total and successful shard counts to the number of fingerprints, with no failures,
     * and makes value i the fingerprint of shard i of index "idx". For example, fingerprint(11,
     * 22, 33) gives shards 0, 1 and 2 the fingerprints 11, 22 and 33.
     */
    private static FingerprintResponse fingerprint(long... shardFingerprints) {
        FingerprintResponse response = new FingerprintResponse(shardFingerprints.length, shardFingerprints.length, 0, 0, List.of());
        List<FingerprintResponse.FingerprintShardResponse> shards = new ArrayList<>();
        for (int i = 0; i < shardFingerprints.length; i++) {
            shards.add(new FingerprintResponse.FingerprintShardResponse(new ShardId(new Index("idx", "uuid"), i), shardFingerprints[i]));
        }
        response.addShardResponses(shards);
        return response;
    }

    public void testFingerprintDoesNotDependOnTheOrderOfTheShardResponses() {
        FingerprintResponse inOrder = fingerprint(11, 22, 33);
        FingerprintResponse reversed = new FingerprintResponse(3, 3, 0, 0, List.of());
        // Adds the same three shard responses with shard 2 first, so the only difference from
        // inOrder is the order of the list.
        reversed.addShardResponses(new ArrayList<>(fingerprint(11, 22, 33).getShardResponses().reversed()));
        assertEquals(inOrder.computeFingerprint(), reversed.computeFingerprint());
        // Changing only the last shard from 33 to 34 must change the result, which shows the
        // equality above does not come from a value that ignores its input.
        assertNotEquals(inOrder.computeFingerprint(), fingerprint(11, 22, 34).computeFingerprint());
    }

    public void testInternalTimeoutIsSetOnlyOnFederateShardRequestsWithoutOne() throws Exception {
        // The pool is created outside the try-with-resources block, so the finally block can
        // terminate it after the cluster service has been closed.
        ThreadPool threadPool = new TestThreadPool(getTestName());
        try (ClusterService clusterService = ClusterServiceUtils.createClusterService(threadPool)) {
            List<TransportRequestOptions> sent = new ArrayList<>();
            // The inner sender only records the options it is given; the test sends through the
            // wrapper that the interceptor returns.
            TransportInterceptor.AsyncSender sender = new FederateTransportInterceptor(clusterService).interceptSender(
                    new TransportInterceptor.AsyncSender() {
                        @Override
                        public <T extends org.elasticsearch.transport.TransportResponse> void sendRequest(
                                org.elasticsearch.transport.Transport.Connection connection, String action, TransportRequest request,
                                TransportRequestOptions options, org.elasticsearch.transport.TransportResponseHandler<T> handler) {
                            sent.add(options);
                        }
                    });
            PrefilterRequest prefilter = new PrefilterRequest("idx");
            prefilter.setSearchRequest(new SearchRequest("idx"));
            TransportRequest shardRequest = new PrefilterRequest.ShardRequest(new ShardId(new Index("idx", "uuid"), 0), prefilter);

            // Connection and handler are null because the recording sender never touches them. The
            // three sends cover a shard request with no timeout, the same request with its own
            // timeout, and a request that is not a federate shard request.
            sender.sendRequest(null, "action", shardRequest, TransportRequestOptions.EMPTY, null);
            sender.sendRequest(null, "action", shardRequest, TransportRequestOptions.timeout(TimeValue.timeValueSeconds(5)), null);
            sender.sendRequest(null, "action", TransportRequest.Empty.INSTANCE, TransportRequestOptions.EMPTY, null);

            // The request without a timeout gets the default, the explicit 5 s timeout is kept as
            // it is, and the plain empty request is passed through with its timeout still null.
            assertEquals(InternalActionSettings.DEFAULT_TIMEOUT, sent.get(0).timeout());
            assertEquals(TimeValue.timeValueSeconds(5), sent.get(1).timeout());
            assertNull(sent.get(2).timeout());
        } finally {
            terminate(threadPool);
        }
    }

    /**
     * Checks that the shard-level request of a search lock gets the same default timeout when it
     * is sent without one.
     */
    public void testInternalTimeoutIsSetOnTheSearchLockShardRequestsThatAreSent() throws Exception {
        ThreadPool threadPool = new TestThreadPool(getTestName());
        try (ClusterService clusterService = ClusterServiceUtils.createClusterService(threadPool)) {
            List<TransportRequestOptions> sent = new ArrayList<>();
            new FederateTransportInterceptor(clusterService).interceptSender(new TransportInterceptor.AsyncSender() {
                @Override
                public <T extends org.elasticsearch.transport.TransportResponse> void sendRequest(
                        org.elasticsearch.transport.Transport.Connection connection, String action, TransportRequest request,
                        TransportRequestOptions options, org.elasticsearch.transport.TransportResponseHandler<T> handler) {
                    sent.add(options);
                }
            }).sendRequest(null, "action", new CreateLockRequest.CreateLockShardRequest(new ShardId(new Index("idx", "uuid"), 0),
                    new CreateLockRequest("idx")), TransportRequestOptions.EMPTY, null);
            // Exactly one send took place, so index 0 holds the options of the
            // CreateLockShardRequest.
            assertEquals(InternalActionSettings.DEFAULT_TIMEOUT, sent.get(0).timeout());
        } finally {
            terminate(threadPool);
        }
    }
}
