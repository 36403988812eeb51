/*
 * Checks an ingestion request by passing the JobRequest to QueryService.validate, which completes
 * the listener with a QueryResponse or a failure. Request handling and the dispatch that reaches
 * executeValidation come from AbstractQueryAction, configured here with the validate action name
 * and the query service. The action is refused while the connector's configured index has a read
 * block.
 */
package io.siren.federate.connector.action.ingestion.validate;

import io.siren.federate.connector.action.common.request.JobRequest;
import io.siren.federate.connector.action.support.query.AbstractQueryAction;
import io.siren.federate.connector.action.support.query.QueryResponse;
import io.siren.federate.connector.query.QueryService;
import io.siren.federate.connector.settings.ConnectorSettings;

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

public class IngestionValidateAction extends AbstractQueryAction {

    @Inject
    public IngestionValidateAction(final Settings settings, final TransportService transportService,
                                   final ClusterService clusterService, final ThreadPool threadPool,
                                   final ActionFilters actionFilters,
                                   final IndexNameExpressionResolver indexNameExpressionResolver,
                                   final QueryService queryService) {
        super(settings, "cluster:admin/federate/connector/ingestion/validate", transportService, clusterService,
              threadPool, actionFilters, indexNameExpressionResolver, queryService);
    }

    @Override
    protected ClusterBlockException readBlockException(final JobRequest request, final ClusterState state) {
        // Only a read block on the connector index rejects validation; a write block alone leaves
        // it running.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                                                    ConnectorSettings.indexSetting.get(settings));
    }

    @Override
    protected final void executeValidation(final JobRequest request, final ActionListener<QueryResponse> listener)
            throws Exception {
        // The listener is passed on unchanged, so QueryService alone decides how the call
        // completes; exceptions thrown before that leave this method through its throws clause.
        queryService.validate(request, listener);
    }

}
