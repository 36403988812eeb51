/*
 * Hands the validation of a stored ingestion to the injected IngestionQueryRunner, which answers
 * the listener with a ConfigValidateResponse. The base ConfigValidateAction receives the action
 * name, the transport and cluster services and the QueryService. This class overrides only two
 * things: the cluster block check and the execution itself. The block check looks only at the
 * index named by the ingestions index setting.
 */
package io.siren.federate.connector.action.ingestion.validate;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateAction;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.ingestion.IngestionQueryRunner;
import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Validates a stored ingestion against its datasource, on a node with JDBC enabled.
 */
public class TransportValidateIngestionAction extends ConfigValidateAction {

    /**
     * Runner that does all the work of doExecute. It is set once, by injection.
     */
    private final IngestionQueryRunner ingestionHandler;

    @Inject
    public TransportValidateIngestionAction(final Settings settings, final TransportService transportService,
                                            final ClusterService clusterService, final ThreadPool threadPool,
                                            final ActionFilters actionFilters, final QueryService queryService,
                                            final IngestionQueryRunner ingestionHandler) {
        // The action is registered under IngestionValidateActions.NAME. The settings field that
        // checkBlock reads is inherited from the base class.
        super(settings, IngestionValidateActions.NAME, transportService, clusterService, threadPool, actionFilters, queryService);
        this.ingestionHandler = ingestionHandler;
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentGetRequest request, final ClusterState state) {
        // Returns null when the ingestions index carries no READ-level block, which lets the
        // request proceed. The index name is read from the settings on every call.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.ingestionsIndexSetting.get(settings));
    }

    @Override
    protected void doExecute(final ConfigDocumentGetRequest request, final ActionListener<ConfigValidateResponse> listener) {
        // The runner is responsible for answering or failing the listener. Nothing runs here after
        // the call returns.
        ingestionHandler.validateIngestion(request, listener);
    }
}
