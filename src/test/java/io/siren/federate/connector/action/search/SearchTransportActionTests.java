/*
 * Checks where SearchTransportAction sends a virtual-index search, and that
 * VirtualIndexSearchRequest keeps its fields over the wire. The first test runs the action against
 * a capturing transport and a cluster state edited by hand. With only a master node that lacks the
 * connector.jdbc attribute, the action fails. Once a data node with that attribute joins, the
 * search is sent there as ConnectorSearchAction, and the response the test injects comes back
 * through the listener. forward writes a request to bytes and reads it back with the test's named
 * writeable registry, the path a request takes on its way to another node.
 */
package io.siren.federate.connector.action.search;

import io.siren.federate.core.action.planner.aqp.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.test.ClusterServiceUtils;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.transport.CapturingTransport;
import org.elasticsearch.threadpool.TestThreadPool;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * A search on virtual indices runs on a node with JDBC enabled: a node without JDBC forwards it there, and gets the
 * answer back.
 */
public class SearchTransportActionTests extends ESTestCase {

    /**
     * The NamedWriteableAwareStreamInput lets named writeables inside the request, such as queries
     * in the search source, be read back.
     */
    private VirtualIndexSearchRequest forward(VirtualIndexSearchRequest request) throws Exception {
        BytesStreamOutput out = new BytesStreamOutput();
        request.writeTo(out);
        return new VirtualIndexSearchRequest(new NamedWriteableAwareStreamInput(out.bytes().streamInput(), writableRegistry()));
    }

    public void testSearchGoesToANodeWithJdbcOrFailsWithoutOne() throws Exception {
        ThreadPool threadPool = new TestThreadPool(getTestName());
        // The local node has only the master role and no attributes, so it is not eligible to run
        // the search.
        DiscoveryNode local = DiscoveryNodeUtils.create("local", buildNewFakeTransportAddress(), Map.of(), Set.of(DiscoveryNodeRole.MASTER_ROLE));
        // The connector.jdbc attribute set to true is what marks this node as eligible once it
        // joins the cluster state.
        DiscoveryNode jdbc = DiscoveryNodeUtils.create("jdbc", buildNewFakeTransportAddress(), Map.of("connector.jdbc", "true"),
                Set.of(DiscoveryNodeRole.DATA_ROLE));
        try (ClusterService clusterService = ClusterServiceUtils.createClusterService(threadPool, local)) {
            // CapturingTransport records outgoing requests instead of sending them, and delivers a
            // response only when the test calls handleResponse.
            CapturingTransport transport = new CapturingTransport();
            TransportService transportService = transport.createTransportService(Settings.EMPTY, threadPool,
                    TransportService.NOOP_TRANSPORT_INTERCEPTOR, address -> local, null, Set.of());
            // The transport service must be started and accepting requests before the action can
            // send through it.
            transportService.start();
            transportService.acceptIncomingRequests();
            SearchTransportAction action = new SearchTransportAction(Settings.EMPTY, transportService, clusterService, threadPool,
                    new ActionFilters(Set.of()), null);

            PlainActionFuture<VirtualIndexSearchResponse> none = new PlainActionFuture<>();
            // At this point the cluster state holds only the local node, so no eligible node
            // exists and the listener fails without any request being captured.
            action.execute(null, new VirtualIndexSearchRequest(new SearchRequest("vdocs")), none);
            ElasticsearchException failure = expectThrows(ElasticsearchException.class, none::actionGet);
            assertTrue(failure.getMessage(), failure.getMessage().startsWith("There are no connector nodes with JDBC enabled"));

            // Adding the jdbc node to the state is the only change before the same request is
            // executed again.
            ClusterServiceUtils.setState(clusterService, ClusterState.builder(clusterService.state())
                    .nodes(DiscoveryNodes.builder(clusterService.state().nodes()).add(jdbc)));
            PlainActionFuture<VirtualIndexSearchResponse> forwarded = new PlainActionFuture<>();
            action.execute(null, new VirtualIndexSearchRequest(new SearchRequest("vdocs")), forwarded);
            CapturingTransport.CapturedRequest[] sent = transport.getCapturedRequestsAndClear();
            // Exactly one captured request, addressed to the jdbc node under
            // ConnectorSearchAction.NAME, shows the action forwards the search to that node under
            // that action.
            assertEquals(1, sent.length);
            assertEquals(jdbc, sent[0].node());
            assertEquals(ConnectorSearchAction.NAME, sent[0].action());
            VirtualIndexSearchResponse answer = VirtualIndexSearchResponse.empty();
            // Handing the response to the transport completes the forwarded future; the test then
            // drops its own reference to the ref-counted search response, and the received one is
            // released in the finally block.
            transport.handleResponse(sent[0].requestId(), answer);
            answer.getSearchResponse().decRef();
            SearchResponse received = forwarded.actionGet().getSearchResponse();
            try {
                // One skipped shard is the value the injected empty response carries, so the
                // assertion checks that the forwarded answer arrives unchanged.
                assertEquals(1, received.getSkippedShards());
            } finally {
                received.decRef();
            }
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    public void testForwardedSearchKeepsItsIndicesAndContext() throws Exception {
        // Size 3 is set so the read copy can show its search source survived, not just the index
        // list.
        VirtualIndexSearchRequest request = new VirtualIndexSearchRequest(new SearchRequest("vdocs").source(new SearchSourceBuilder().size(3)));
        // without a context the connector searches the remote cluster directly
        assertNull(forward(request).getRequestContext());

        // Job id and preference are filled in so the read context must match on content.
        RequestContext context = new RequestContext();
        context.setJobId("job");
        context.setPreference("session");
        request.setRequestContext(context);
        VirtualIndexSearchRequest read = forward(request);
        assertEquals(List.of("vdocs"), read.getIndexList());
        assertEquals(3, read.getSource().size());
        assertEquals(context, read.getRequestContext());
    }
}
