/*
 * Runs the get-index action on the master node under indices:admin/federate/connector/index/get,
 * on the MANAGEMENT thread pool. checkBlock defers to checkIndexBlock, which fails the request if
 * the connector index named in the node settings has a read block. If the index is not blocked,
 * masterOperation passes the request through executeGet to VirtualIndexService.getIndex, which
 * receives the listener and answers the caller.
 */
package io.siren.federate.connector.index.get;

import io.siren.federate.connector.config.ConnectorSettings;
import io.siren.federate.connector.service.VirtualIndexService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportGetIndexAction extends TransportMasterNodeAction<GetIndexRequest, GetIndexResponse> {

    private final VirtualIndexService indexService;
    /**
     * Read at every block check to resolve the connector index name.
     */
    private final Settings settings;

    @Inject
    public TransportGetIndexAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                   ThreadPool threadPool, ActionFilters actionFilters,
                                   IndexNameExpressionResolver indexNameExpressionResolver, VirtualIndexService indexService) {
        // GetIndexRequest::new and GetIndexResponse::new decode the request and response from the
        // transport stream.
        super("indices:admin/federate/connector/index/get", transportService, clusterService, threadPool, actionFilters, GetIndexRequest::new,
            indexNameExpressionResolver, GetIndexResponse::new, ThreadPool.Names.MANAGEMENT);
        this.settings = settings;
        this.indexService = indexService;
    }

    /**
     * The task and the cluster state are accepted but unused. An ElasticsearchException thrown
     * here propagates out of masterOperation, which declares throws Exception.
     */
    protected void executeGet(Task esTask, GetIndexRequest request, ClusterState state, ActionListener<GetIndexResponse> listener) throws ElasticsearchException{
        indexService.getIndex(request, listener);
    }

    // Rejects the request while the connector index is blocked for reads.
    protected ClusterBlockException checkIndexBlock(GetIndexRequest request, ClusterState state) {
        // The check is at READ level, unlike the WRITE check in the put action, so a block that
        // applies only to writes on the connector index does not stop this get.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.CONNECTOR_INDEX_NAME.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(GetIndexRequest request, ClusterState state) {
        return  this.checkIndexBlock(request, state);
    }

    @Override
    protected void masterOperation(Task task, GetIndexRequest request, ClusterState state, ActionListener<GetIndexResponse> listener) throws Exception {
        executeGet(task, request, state, listener);
    }

}
