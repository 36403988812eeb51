/*
 * Answers one node's part of driver discovery: whatever the request holds, the node replies with
 * the JDBC drivers currently registered with its DriverManager. The work runs on the management
 * thread pool. checkBlock refuses the request while the index named by the datasources index
 * setting carries a read block. readResponse rebuilds the reply from the stream so the caller can
 * decode it.
 */
package io.siren.federate.connector.action.datasource.drivers;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import io.siren.federate.connector.transport.ConnectorTransportAction;
import io.siren.federate.connector.settings.ConnectorSettings;

import org.elasticsearch.action.ActionListener;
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
 * Retrieve the drivers of a node
 */
public class TransportDriverChildAction
       extends ConnectorTransportAction<DriverRequest,DriverChildResponse>
{
    // construction

    /**
     * Constructor of the action
     *
     * @param settings
     *      ES settings
     * @param transportService
     *      ES transportService
     * @param clusterService
     *      ES clusterService
     * @param threadPool
     *      ES threadPool
     * @param actionFilters
     *      ES actionFilters
     */
    @Inject public TransportDriverChildAction(
        final Settings settings,
        final TransportService transportService,
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ActionFilters actionFilters)
    {
        super(
            settings,
            DriverChildAction.CHILD_ACTION_NAME,
            transportService,
            clusterService,
            actionFilters,
            DriverRequest::new,
            threadPool);
    }

    // ConnectorTransportAction

    @Override
    protected ClusterBlockException checkBlock(
        final DriverRequest request,
        final ClusterState state)
    {
        // A read block on the datasources index stops the action here, before doExecute runs; with
        // no block the call returns null and the request proceeds.
        return state.blocks()
            .indexBlockedException(
                ClusterBlockLevel.READ,
                ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected final ExecutorService executor(final ThreadPool threadPool) {
        return threadPool.executor(ThreadPool.Names.MANAGEMENT);
    }

    @Override
    protected final DriverChildResponse readResponse(final StreamInput in)
        throws IOException
    {
        return new DriverChildResponse(in);
    }

    @Override
    protected final void doExecute(final DriverRequest ignored,
        final ActionListener<DriverChildResponse> listener)
    {
        // The no-argument DriverChildResponse constructor enumerates the drivers at call time, so
        // the answer reflects the drivers loaded in this JVM when the request arrives; the
        // listener is completed synchronously.
        listener.onResponse(new DriverChildResponse());
    }
}
