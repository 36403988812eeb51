/*
 * Handles the put-datasource action on the master node under the name
 * indices:admin/federate/connector/put, on the MANAGEMENT thread pool. Before the operation runs,
 * checkBlock refuses the request if the connector index has a write block; that index name comes
 * from the node settings. If the index is not blocked, masterOperation passes the request through
 * executePut to VirtualIndexService.putDatasource, which receives the listener and so answers the
 * caller.
 */
package io.siren.federate.connector.datasource.put;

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
import org.elasticsearch.cluster.metadata.MetadataCreateIndexService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportPutDatasourceAction extends TransportMasterNodeAction<PutDatasourceRequest, PutDatasourceResponse> {

    /**
     * Node settings, kept so the connector index name can be resolved at each block check.
     */
    private final Settings settings;
    private final VirtualIndexService indexService;
    /**
     * Not used here directly; it is passed along to putDatasource with every request.
     */
    private final MetadataCreateIndexService createIndexService;

    @Inject
    public TransportPutDatasourceAction(Settings settings, TransportService transportService, ClusterService clusterService,
                                   ThreadPool threadPool, ActionFilters actionFilters,
                                   IndexNameExpressionResolver indexNameExpressionResolver,
                                   VirtualIndexService indexService, MetadataCreateIndexService createIndexService) {
        // PutDatasourceRequest::new and PutDatasourceResponse::new decode the request and response
        // from the transport stream, and MANAGEMENT names the thread pool the master operation
        // runs on.
        super("indices:admin/federate/connector/put", transportService, clusterService, threadPool, actionFilters, PutDatasourceRequest::new,
                indexNameExpressionResolver, PutDatasourceResponse::new, ThreadPool.Names.MANAGEMENT);
        this.settings = settings;
        this.indexService = indexService;
        this.createIndexService = createIndexService;
    }

    /**
     * The task and the cluster state reach this method but are not used by it. An
     * ElasticsearchException thrown here propagates out of masterOperation.
     */
    protected void executePut(Task esTask, PutDatasourceRequest request, ClusterState state, ActionListener<PutDatasourceResponse> listener) throws ElasticsearchException{
        indexService.putDatasource(createIndexService, request, listener);
    }

    // Rejects the request while the connector index is blocked for writes.
    protected ClusterBlockException checkIndexBlock(PutDatasourceRequest request, ClusterState state) {
        // Returns null when the index has no WRITE-level block, which lets the request go ahead; a
        // non-null exception fails it. The name is read from the settings on every call, so it is
        // whatever CONNECTOR_INDEX_NAME resolves to in this node's Settings.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE, ConnectorSettings.CONNECTOR_INDEX_NAME.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(PutDatasourceRequest request, ClusterState state) {
        return  this.checkIndexBlock(request, state);
    }

    @Override
    protected void masterOperation(Task task, PutDatasourceRequest request, ClusterState state, ActionListener<PutDatasourceResponse> listener) throws Exception {
        executePut(task, request, state, listener);
    }
}
