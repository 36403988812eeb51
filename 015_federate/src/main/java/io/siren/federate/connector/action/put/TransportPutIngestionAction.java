/*
 * Handles create or update requests for an ingestion configuration on the master node. Before
 * running, the request is checked against a write block on the ingestions index named in node
 * settings. toIngestionSpec then turns it into an IngestionDocument holding the request's id and
 * properties. The IngestionStore passed in is handed to the connector base action, together with
 * the action name and the request reader.
 */
package io.siren.federate.connector.action.put;

import io.siren.federate.connector.action.common.put.ConnectorMasterNodeAction;
import io.siren.federate.connector.ingestion.IngestionDocument;
import io.siren.federate.connector.ingestion.IngestionStore;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Handles Put ingestion creation/update requests.
 */
public class TransportPutIngestionAction extends ConnectorMasterNodeAction<IngestionDocument, PutIngestionRequest> {

    @Inject
    public TransportPutIngestionAction(final Settings settings, final TransportService transportService, final ClusterService clusterService,
                                       final ThreadPool threadPool, final ActionFilters actionFilters, final IndexNameExpressionResolver indexNameExpressionResolver, final IngestionStore ingestionService) {
        // The action name must match the name clients send for this action, and
        // PutIngestionRequest::new is the stream reader used to rebuild requests that arrive from
        // other nodes.
        super(settings, "cluster:admin/federate/connector/ingestion/put", transportService, clusterService, threadPool, actionFilters,
                indexNameExpressionResolver, ingestionService, PutIngestionRequest::new);
    }

    /**
     * Transform the {@link PutIngestionRequest} into the {@link Ingestion}
     * blueprint.
     */
    @Override
    protected IngestionDocument toIngestionSpec(final PutIngestionRequest request) {
        // Pairs the request id with its parsed properties; nothing is checked here, so validation
        // is left to the request's validate.
        return new IngestionDocument(request.getId(), request.getIngestion());
    }

    /**
     * Checks that the ingestion index is not blocked for writes.
     */
    protected ClusterBlockException checkWriteBlock(final PutIngestionRequest request, final ClusterState state) {
        // The index name is read from node settings on each call; a null result means there is no
        // write block and the action may proceed.
        return state.blocks().indexBlockedException(ClusterBlockLevel.WRITE,
                (String) ConnectorSettings.INGESTIONS_INDEX_SETTING.get(settings));
    }

    @Override
    protected ClusterBlockException checkBlock(final MasterNodeRequest request, final ClusterState state) {
        // The cast assumes the request is a PutIngestionRequest, as the reader given to the
        // constructor produces; any other type would throw ClassCastException.
        return checkWriteBlock((PutIngestionRequest) request, state);
    }
}
