/*
 * Specialises the generic config validation action for datasources. The request names a stored
 * config document. checkBlock reports a READ block on the datasources index. The request and
 * listener are otherwise handed to the query service, which answers the listener.
 */
package io.siren.federate.connector.action.datasource.validate;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateAction;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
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
 * Validates a stored datasource, on a node with JDBC enabled.
 */
public class TransportValidateDatasourceAction extends ConfigValidateAction {

    @Inject
    public TransportValidateDatasourceAction(final Settings settings, final TransportService transportService,
                                             final ClusterService clusterService, final ThreadPool threadPool,
                                             final ActionFilters actionFilters, final QueryService queryService) {
        // settings and queryService are not declared here; the parent keeps them, and the methods
        // below read them.
        super(settings, DatasourceValidateAction.NAME, transportService, clusterService, threadPool, actionFilters, queryService);
    }

    @Override
    protected ClusterBlockException checkBlock(final ConfigDocumentGetRequest request, final ClusterState state) {
        // Returns null when the datasources index has no READ block. The index name is read from
        // node settings on each call.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected void doExecute(final ConfigDocumentGetRequest request, final ActionListener<ConfigValidateResponse> listener) {
        // Validation and the reply to the listener are left entirely to
        // QueryService.validateConfigDocument.
        queryService.validateConfigDocument(request, listener);
    }
}
