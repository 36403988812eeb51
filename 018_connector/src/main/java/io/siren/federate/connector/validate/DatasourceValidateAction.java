/*
 * Validates a job request against its data source through the query service. Construction and the
 * query service instance come from AbstractQueryAction. This class supplies the action name, the
 * index-block check, and an executeRequest that passes the whole JobRequest and the caller's
 * listener to queryService.validate.
 */
package io.siren.federate.connector.validate;

import io.siren.federate.connector.action.job.request.JobRequest;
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

public class DatasourceValidateAction extends AbstractQueryAction {

    @Inject
    public DatasourceValidateAction(final Settings settings, final TransportService transportService,
            final ClusterService clusterService, final ThreadPool threadPool, final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver, final QueryService queryService) {
        super(settings, "cluster:admin/federate/connector/datasource/validate", transportService, clusterService,
                threadPool, actionFilters, indexNameExpressionResolver, queryService);
    }

    @Override
    protected ClusterBlockException checkIndexBlock(final JobRequest request, final ClusterState state) {
        // The read block is checked on the index named by the connector's index-block setting. A
        // non-null exception keeps validation from running.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
                ConnectorSettings.indexBlockSetting.get(settings));
    }

    @Override
    protected final void executeRequest(final JobRequest request, final ActionListener<QueryResponse> listener)
            throws Exception {
        // Completing the listener is left to queryService.validate. An exception thrown
        // synchronously leaves executeRequest, as its throws clause allows.
        queryService.validate(request, listener);
    }

}
