/*
 * Exercises NodesTransportAction through a small DeleteAction subclass running on a cluster of
 * three nodes: a master-only local node and two data nodes, "a" and "b". CapturingTransport
 * records each per-node request instead of delivering it, and the test feeds a reply or an error
 * back for each one. The tests cover mixing answers with failures, a node selection that matches
 * nothing, and task cancellation. Each test also counts calls to the request's release(), which
 * should happen exactly once however the action ends.
 */
package io.siren.federate.core.action.nodes;

import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.test.ClusterServiceUtils;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskCancelHelper;
import org.elasticsearch.tasks.TaskCancelledException;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.test.transport.CapturingTransport;
import org.elasticsearch.threadpool.TestThreadPool;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class NodesTransportActionTests extends ESTestCase {

    private ThreadPool threadPool;
    private ClusterService clusterService;
    private CapturingTransport transport;
    private DeleteAction action;
    /**
     * Incremented by the release() override in request(); each test starts at zero because the
     * test framework creates a new instance for every test method.
     */
    private final AtomicInteger released = new AtomicInteger();

    @Override
    public void setUp() throws Exception {
        super.setUp();
        threadPool = new TestThreadPool(getTestName());
        // The local node has only the master role, so the default "data:true" selector leaves it
        // out and only "a" and "b" are targeted.
        DiscoveryNode local = DiscoveryNodeUtils.create("local", buildNewFakeTransportAddress(), java.util.Map.of(),
                Set.of(DiscoveryNodeRole.MASTER_ROLE));
        clusterService = ClusterServiceUtils.createClusterService(threadPool, local);
        DiscoveryNodes.Builder nodes = DiscoveryNodes.builder().add(local).localNodeId("local").masterNodeId("local");
        for (String id : new String[] { "a", "b" }) {
            nodes.add(DiscoveryNodeUtils.create(id, buildNewFakeTransportAddress(), java.util.Map.of(), Set.of(DiscoveryNodeRole.DATA_ROLE)));
        }
        ClusterServiceUtils.setState(clusterService, ClusterState.builder(clusterService.state()).nodes(nodes));
        transport = new CapturingTransport();
        // No interceptor is installed, and every bound address resolves to the local node; the
        // captured requests still record which node each was addressed to.
        TransportService transportService = transport.createTransportService(Settings.EMPTY, threadPool,
                TransportService.NOOP_TRANSPORT_INTERCEPTOR, address -> local, null, Set.of());
        transportService.start();
        transportService.acceptIncomingRequests();
        action = new DeleteAction(threadPool, clusterService, transportService);
    }

    @Override
    public void tearDown() throws Exception {
        clusterService.close();
        ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        super.tearDown();
    }

    /**
     * Sends to both data nodes, answers one and fails the other, then checks that the combined
     * response keeps the two outcomes apart.
     */
    public void testFailedNodesAreReportedBesideTheAnsweringOnes() {
        PlainActionFuture<DataNodesResponse> future = new PlainActionFuture<>();
        action.doExecute(null, request(), future);

        CapturingTransport.CapturedRequest[] sent = transport.getCapturedRequestsAndClear();
        // Two requests, one per data node, since the master-only local node is not selected.
        assertEquals(2, sent.length);
        // Per-node requests go out under the action name with the "[n]" suffix.
        assertEquals(DeleteAction.NAME + "[n]", sent[0].action());
        transport.handleResponse(sent[0].requestId(), new DataNodesResponse.DataNodeResponse(sent[0].node(), 1));
        // The future stays pending while any targeted node has not yet answered or failed.
        assertFalse(future.isDone());
        // A remote error from the second node counts as that node's outcome, which completes the
        // action.
        transport.handleRemoteError(sent[1].requestId(), new IllegalStateException("boom"));

        DataNodesResponse response = future.actionGet();
        // Only the node that replied appears among the responses; the failed node is listed under
        // failures, identified by its id.
        assertEquals(List.of(sent[0].node()), response.getNodes().stream().map(n -> n.getNode()).toList());
        assertEquals(1, response.failures().size());
        assertEquals(sent[1].node().getId(), response.failures().get(0).nodeId());
        // The request is released once, after the combined response is built.
        assertEquals(1, released.get());
    }

    /**
     * Resolves the node selection to an empty set and expects the action to finish without sending
     * anything.
     */
    public void testNoTargetNodeAnswersAtOnce() {
        PlainActionFuture<DataNodesResponse> future = new PlainActionFuture<>();
        DeleteDataRequest request = request();
        // Against this cluster, the two selectors together match no node.
        request.nodesIds("master:false", "data:false");
        action.doExecute(null, request, future);

        // Nothing is sent, yet the future is already complete with an empty list of node
        // responses, and the request has been released.
        assertEquals(0, transport.getCapturedRequestsAndClear().length);
        assertTrue(future.actionGet().getNodes().isEmpty());
        assertEquals(1, released.get());
    }

    public void testCancelledTaskFailsAndReleasesTheRequest() {
        // A cancellable task lets the test cancel the action while per-node requests are still
        // outstanding.
        CancellableTask task = new CancellableTask(1, "transport", DeleteAction.NAME, "", TaskId.EMPTY_TASK_ID, java.util.Map.of());
        PlainActionFuture<DataNodesResponse> future = new PlainActionFuture<>();
        action.doExecute(task, request(), future);
        // Cancels after the requests are sent but before any node answers.
        TaskCancelHelper.cancel(task, "test");
        // Replies still arrive for every captured request after the cancellation, but they must
        // not turn into a successful response.
        for (CapturingTransport.CapturedRequest sent : transport.getCapturedRequestsAndClear()) {
            transport.handleResponse(sent.requestId(), new DataNodesResponse.DataNodeResponse(sent.node(), 1));
        }

        // The cancellation wins over the replies, and the request is still released exactly once.
        expectThrows(TaskCancelledException.class, future::actionGet);
        assertEquals(1, released.get());
    }

    /**
     * Builds a complete delete request whose release() only counts calls, so the tests can see
     * when and how often the action releases it.
     */
    private DeleteDataRequest request() {
        DeleteDataRequest request = new DeleteDataRequest() {
            @Override
            public void release() {
                released.incrementAndGet();
            }
        };
        return request.setJobId("job").setDataId(new TextDataId("data"));
    }

    /**
     * A minimal concrete action: it builds per-node requests from the job and data ids and wraps
     * the replies and failures in a DataNodesResponse under the default cluster name.
     */
    private static class DeleteAction
            extends NodesTransportAction<DeleteDataRequest, DataNodesResponse, DeleteDataRequest.Request, DataNodesResponse.DataNodeResponse> {
        static final String NAME = "cluster:internal/test/data/delete";

        DeleteAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService) {
            // Passes the request and per-node request readers, runs node work on the generic pool,
            // and gives the class of the per-node response type.
            super(NAME, threadPool, clusterService, transportService, new ActionFilters(Set.of()), DeleteDataRequest::new,
                    DeleteDataRequest.Request::new, ThreadPool.Names.GENERIC, DataNodesResponse.DataNodeResponse.class);
        }

        @Override
        protected DataNodesResponse combineResponses(DeleteDataRequest request, List<DataNodesResponse.DataNodeResponse> responses,
                                                     List<FailedNodeException> failures) {
            return new DataNodesResponse(ClusterName.DEFAULT, responses, failures);
        }

        @Override
        protected DeleteDataRequest.Request newNodeRequest(DeleteDataRequest request) {
            return new DeleteDataRequest.Request(request.getJobId(), request.getDataId());
        }

        @Override
        protected DataNodesResponse.DataNodeResponse readNodeResponse(StreamInput in) throws IOException {
            return new DataNodesResponse.DataNodeResponse(in);
        }

        @Override
        protected DataNodesResponse.DataNodeResponse nodeOperation(DeleteDataRequest.Request request) {
            // Answers with the node this action runs on and the value 1.
            return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), 1);
        }
    }
}
