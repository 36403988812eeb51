/*
 * Handles the internal transfer action that sends a request of data packets to target nodes and
 * passes each node's copy to the local data store handler. The constructor gives the base class
 * two stream readers. These build requests through the buffer allocator's per-job manager, so
 * incoming packets are decoded into that job's memory. On the sending side, newNodeRequest derives
 * one node request from the parent for each target and shares the parent's reference-counted
 * packets. On the receiving side, nodeOperation hands the request to handleTransfer and replies
 * with the local node and a timestamp. newResponse gathers the per-node replies and failures.
 */
package io.siren.federate.core.action.data.transfer;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.core.action.data.AbstractDataTransferAction;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataStoreRequestHandler;

public class TransferDataAction extends AbstractDataTransferAction<TransferDataRequest, DataNodesResponse, TransferDataRequest.DataPacketTransferNodeRequest, DataNodesResponse.DataNodeResponse> {

    @Inject
    public TransferDataAction(ThreadPool threadPool, ClusterService clusterService,
                              TransportService transportService,
                              DataStoreRequestHandler dataTransferService,
                              BufferAllocatorService bufferAllocatorService,
                              ActionFilters actionFilters) {
        // The action name must be the same on sender and receiver, because node requests are
        // routed under it.
        super("cluster:internal/federate/data/transfer", threadPool, clusterService, transportService, dataTransferService, actionFilters,
                (in) -> {
                    // Stream readers cannot throw checked exceptions. An IOException from the
                    // constructor goes through rethrow, so it leaves with its own type instead of
                    // being wrapped. The reader below does the same.
                    try {
                        return new TransferDataRequest(bufferAllocatorService, in);
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                },
                (in) -> {
                    try {
                        return new TransferDataRequest.DataPacketTransferNodeRequest(bufferAllocatorService, in);
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                },
                DataNodesResponse.DataNodeResponse.class);
    }



    @Override
    protected DataNodesResponse newResponse(TransferDataRequest request,
                                                          List<DataNodesResponse.DataNodeResponse> nodeResponses,
                                                          List<FailedNodeException> failures) {
        // Successes and failures are kept side by side in one response, tagged with the local
        // cluster name.
        return new DataNodesResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected DataNodesResponse.DataNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        // The node argument is not needed because the response reads all of its fields from the
        // stream.
        return new DataNodesResponse.DataNodeResponse(in);
    }

    @Override
    protected TransferDataRequest.DataPacketTransferNodeRequest newNodeRequest(TransferDataRequest request) {
        // Passes the parent's packets object directly, so every node request refers to the same
        // reference-counted data. Each node request holds its own reference, which the host drops
        // once the request is sent.
        request.incRef();
        return new TransferDataRequest.DataPacketTransferNodeRequest(request.getTransferId(), request.getJobId(), request.getDataId(), request.getSourceId(), request.getPackets());
    }

    @Override
    protected DataNodesResponse.DataNodeResponse nodeOperation(TransferDataRequest.DataPacketTransferNodeRequest request, Task task) {
        logger.trace("[{}][{}] Adding data packet {}", request.getJobId(), request.getTransferId(), request.getDataId());
        // The response is built only after handleTransfer returns. If it throws, the exception
        // propagates and no success reply is produced.
        dataTransferService.handleTransfer(request);
        // The timestamp is this node's wall-clock time when the packet was handed over.
        return new DataNodesResponse.DataNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }

    // Rethrows any throwable unchecked so it can escape the stream reader lambdas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(t)" so the compiler
        // sees the lambda end.
        throw (T) thrown;
    }

}
