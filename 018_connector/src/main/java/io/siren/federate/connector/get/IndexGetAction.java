/*
 * Serves the connector's get-index request on the elected master node. The master-node base class
 * routes the request to the master, calls checkBlock and then runs masterOperation on the
 * management pool. The lookup is handed to VirtualIndexService.getIndex, which completes the
 * listener with a GetIndexResponse; this class keeps no state beyond that service.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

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
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class IndexGetAction extends TransportMasterNodeAction<GetIndexRequest, GetIndexResponse> {

    private final VirtualIndexService indexService;

    @Inject
    public IndexGetAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final VirtualIndexService indexService) {
        // GetIndexRequest::new is the reader for incoming requests, so masterOperation always
        // receives a GetIndexRequest under this action name.
        super(settings, "indices:admin/federate/connector/index/get", transportService, clusterService, threadPool,
                actionFilters, indexNameExpressionResolver, GetIndexRequest::new);
        this.indexService = indexService;
    }

    @Override
    protected String executor() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected GetIndexResponse newResponse() {
        // Blank response the base class fills when it reads the result back from the master.
        return new GetIndexResponse();
    }

    @Override
    protected void masterOperation(final GetIndexRequest request, final ClusterState state,
            final ActionListener<GetIndexResponse> listener) throws ElasticsearchException {
        this.indexService.getIndex(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(final GetIndexRequest request, final ClusterState state) {
        // Checks for a READ block rather than WRITE, because this action only fetches. The index
        // checked is the one named by VIRTUAL_INDEX_SETTING, not any index in the request; a null
        // result means no block.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.VIRTUAL_INDEX_SETTING.get(this.settings));
    }

}
