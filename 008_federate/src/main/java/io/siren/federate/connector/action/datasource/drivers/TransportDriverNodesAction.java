/*
 * Coordinates driver discovery across nodes. It is registered under the parent action name and
 * passes the child action name to its base class, whose per-node replies newResponse merges into
 * one DriverNodesResponse keyed by node id, with failed nodes reduced to their exception messages.
 * readNodeResponse decodes each node's reply and readResponse decodes the merged one. Both
 * checkBlock paths reject the request while the datasources index has a read block, and work runs
 * on the management thread pool.
 */
package io.siren.federate.connector.action.datasource.drivers;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import io.siren.federate.connector.transport.NodesTransportAction;
import io.siren.federate.connector.datasource.DriverInfo;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action merging results from all nodes.
 */
public class TransportDriverNodesAction extends NodesTransportAction
{
    // construction

    /**
     * @param settings
     *      ElasticSearch settings
     * @param transportService
     *      ElasticSearch transport service
     * @param clusterService
     *      ES cluster service
     * @param threadPool
     *      ES thread pool
     * @param actionFilters
     *      ES action filers
     */
    @Inject
    public TransportDriverNodesAction(
        final Settings settings,
        final TransportService transportService,
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ActionFilters actionFilters)
    {
        // The child action name given here is the same constant TransportDriverChildAction
        // registers under, which ties the two actions together.
        super(
            settings,
            DriverAction.NAME,
            DriverChildAction.CHILD_ACTION_NAME,
            transportService,
            clusterService,
            actionFilters,
            DriverRequest::new,
            threadPool);
    }

    protected ClusterBlockException checkReadBlock(
        final DriverRequest request,
        final ClusterState state)
    {
        return state.blocks()
                    .indexBlockedException(
                        ClusterBlockLevel.READ,
                        ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected final ExecutorService executor(final ThreadPool threadPool) {
        return threadPool.executor(ThreadPool.Names.MANAGEMENT);
    }

    // readNodeResponse - from child

    @Override
    protected DriverChildResponse readNodeResponse(final StreamInput in)
        throws IOException
    {
        return new DriverChildResponse(in);
    }

    // readResponse - from parent

    @Override
    protected final DriverNodesResponse readResponse(final StreamInput in)
        throws IOException
    {
        return new DriverNodesResponse(in);
    }

    /**
     * Completes the listener at once with a response that has no nodes and no failures; the
     * request itself is not read.
     */
    protected final void doExecuteNodes(final DriverRequest ignored,
        final ActionListener<DriverNodesResponse> listener)
    {
        listener.onResponse(new DriverNodesResponse());
    }

    // create a new response based on union of nodes responses

    @Override
    protected void newResponse(
        @Nonnull final Map responses,
        @Nonnull final Map failures,
        @Nonnull final ActionListener listener)
    {
        // compute the drivers for each node
        final Map<String, List<DriverInfo>> datasourceJdbcMap = new LinkedHashMap<>();
        // Node ids and child replies arrive as raw types, so each key is cast to String and each
        // value to DriverChildResponse; any other type throws ClassCastException. LinkedHashMap
        // keeps the order in which the input map yields its entries, and that is the order in
        // which nodes appear in the JSON.
        responses.forEach((node,childResponse) -> {
            final DriverChildResponse response = (DriverChildResponse) childResponse;
            datasourceJdbcMap.put((String) node,
                response.getDatasources());
        });

        // get the error messages for each node
        final Map<String,String> nodeFailures = new LinkedHashMap<>();
        failures.forEach((key,entry) -> {
            // Only the exception message is kept and the stack trace is dropped: a failure map
            // holding one node id with its FailedNodeException becomes that node id mapped to the
            // exception's message string.
            var exception = (FailedNodeException) entry;
            nodeFailures.put(((String) key), exception.getMessage());
        });

        // make the aggregated response
        listener.onResponse(
            new DriverNodesResponse(
                datasourceJdbcMap,
                nodeFailures));
    }

    @Override
    protected ClusterBlockException checkBlock(
        final ActionRequest request,
        final ClusterState state)
    {
        // The base signature takes any ActionRequest, so the cast throws ClassCastException unless
        // the request is a DriverRequest.
        return checkReadBlock((DriverRequest) request, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void doExecute(
        final ActionRequest request,
        final ActionListener listener)
        throws Exception
    {
        doExecuteNodes((DriverRequest)request, listener);
    }

}
