/*
 * Rewrites a connector query on the node named in the request, sending it over the transport layer
 * when that node is not the local one. On the target node the request comes in under the same
 * action name, finds that its id matches, and is rewritten locally by LocalQueryRewriter walking
 * the query tree. That walker rewrites data terms queries against the data staging service and
 * recurses into the search request embedded in each join query.
 */
package io.siren.federate.core.action.connector;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.search2.QueryReplacer;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportConnectorRewriteAction
        extends HandledTransportAction<ConnectorRewriteRequest, ConnectorRewriteResponse> {

    private final TransportService transportService;
    private final DataStagingService dataStagingService;
    private final ClusterService clusterService;

    @Inject
    public TransportConnectorRewriteAction(ClusterService clusterService, TransportService transportService,
            ActionFilters actionFilters, DataStagingService dataStagingService) {
        super(ConnectorRewriteAction.NAME, false, transportService, actionFilters, ConnectorRewriteRequest::new);
        this.transportService = transportService;
        this.dataStagingService = dataStagingService;
        this.clusterService = clusterService;
    }

    /**
     * Decodes the reply to a forwarded request; forwardRequest's response handler uses it.
     */
    protected ConnectorRewriteResponse readResponse(StreamInput in) throws IOException {
        return new ConnectorRewriteResponse(in);
    }

    @Override
    protected void doExecute(Task task, final ConnectorRewriteRequest request,
            final ActionListener<ConnectorRewriteResponse> listener) {

        // Links the request to the current task under the local node id, so a forwarded copy
        // carries its parent task reference.
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        // If the local id is a and the request names b, the request goes to b, where the ids match
        // and the else branch runs.
        if (!Objects.equals(clusterService.localNode().getId(), request.getNodeId())) {
            this.forwardRequest(request.getNodeId(), request, listener);
        } else {
            rewriteLocally(request, listener);
        }
    }

    private void forwardRequest(String nodeId, final ConnectorRewriteRequest request,
            final ActionListener<ConnectorRewriteResponse> listener) {
        // Looks up the target node in the current cluster state; the caller's listener receives
        // the decoded reply or the transport failure.
        final DiscoveryNode node = clusterService.state().getNodes().resolveNode(nodeId);
        transportService.sendRequest(node, ConnectorRewriteAction.NAME, request,
                new ActionListenerResponseHandler<>(listener, this::readResponse));
    }

    private void rewriteLocally(final ConnectorRewriteRequest request,
            final ActionListener<ConnectorRewriteResponse> listener) {
        // Starts the walk with no runtime mappings; join queries supply their own mappings for
        // their inner queries. The listener gets only the success path here, and an exception
        // thrown while rewriting propagates out of this method.
        final LocalQueryRewriter rewriter = new LocalQueryRewriter();
        final QueryBuilder rewritten = rewriter.rewriteQuery(request.getQueryBuilder(), Collections.emptyMap());
        ConnectorRewriteResponse rsp = new ConnectorRewriteResponse(rewritten);
        listener.onResponse(rsp);
    }

    private class LocalQueryRewriter implements QueryReplacer {

        @Override
        public QueryBuilder rewriteDataTermsQuery(DataTermsQueryBuilder dataTermsQueryBuilder,
                Map<String, Object> runtimeMappings) {
            try {
                // An IO failure is wrapped in an unchecked ElasticsearchException so it can leave
                // the interface method.
                return dataTermsQueryBuilder.rewrite(dataStagingService);
            } catch (IOException ioException) {
                throw new ElasticsearchException("Cannot rewrite data_terms query builder", ioException);
            }
        }

        @Override
        public QueryBuilder rewriteJoinQuery(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
            // Rewrites the join's inner query using that search request's own runtime mappings and
            // stores the result back into the same source. It then returns the original join
            // builder, which is changed in place.
            final QueryBuilder rewritten = rewriteQuery(joinQueryBuilder.getSearchRequest().source().query(),
                    joinQueryBuilder.getSearchRequest().source().runtimeMappings());
            joinQueryBuilder.getSearchRequest().source().query(rewritten);
            return joinQueryBuilder;
        }
    }
}
