/*
 * Checks whether a datasource connection works by handing the configuration request straight to
 * the connector query service, which reports the outcome to the listener as a
 * DatasourceStatusResponse. The shared query-action base supplies the transport plumbing and the
 * queryService field. This class fixes the action name and adds the same read-block guard used by
 * the other connector actions.
 */
package io.siren.federate.connector.datasource.validate;

import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.query.ConnectorQueryService;
import io.siren.federate.connector.query.action.AbstractQueryAction;
import io.siren.federate.connector.query.action.DatasourceStatusResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import io.siren.federate.connector.settings.ConnectorSettings;

public class ValidateAction extends AbstractQueryAction {

    @Inject
    public ValidateAction(final Settings settings,
                                final TransportService transportService,
                                final ClusterService clusterService,
                                final ThreadPool threadPool,
                                final ActionFilters actionFilters,
                                final IndexNameExpressionResolver indexNameExpressionResolver,
                                final ConnectorQueryService queryService) {
        super(settings, "cluster:admin/federate/connector/datasource/validate", transportService, clusterService, threadPool, actionFilters, indexNameExpressionResolver, queryService);
    }

    /**
     * A READ block on the index named by the block setting yields an exception that rejects the
     * validation before any connection check runs; null means there is no block.
     */
    @Override
    protected ClusterBlockException checkBlock(final GetConfigRequest request, final ClusterState state) {
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ, ConnectorSettings.blockSetting.get(settings));
    }

    /**
     * Completion, on success or failure, is left entirely to checkConnection, which has to call
     * the listener itself or the caller never gets an answer.
     */
    @Override
    protected final void masterOperation(final GetConfigRequest request, final ActionListener<DatasourceStatusResponse> listener) {
        this.queryService.checkConnection(request, listener);
    }
}
