/*
 * Registers the child drivers transport action, which answers each request that gets past the
 * block check with a DriverChildResponse built by its no-argument constructor. Before the action
 * runs, the request is checked against read blocks on the datasources index named in the settings.
 * Work runs on the management pool, and replies from other nodes are decoded with
 * DriverChildResponse's stream constructor.
 */
package io.siren.federate.connector.a.b.a;

import io.siren.federate.connector.action.datasource.drivers.DriverChildResponse;
import io.siren.federate.connector.action.datasource.drivers.DriverRequest;
import io.siren.federate.connector.action.JdbcRandomNodeAction;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;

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

public class ChildDriversAction extends JdbcRandomNodeAction<DriverRequest, DriverChildResponse> {

    @Inject
    public ChildDriversAction(Settings settings, TransportService transportService, ClusterService clusterService,
                              ThreadPool threadPool, ActionFilters actionFilters) {
        super(settings, "cluster:admin/federate/connector/datasource/drivers/child", transportService,
            clusterService, actionFilters, DriverRequest::new, threadPool);
    }

    @Override
    protected ClusterBlockException checkBlocks(DriverRequest request, ClusterState state) {
        // Returns an exception when the index named by datasourcesIndexSetting, read from this
        // action's settings, carries a READ-level block, and null otherwise, which lets the
        // request go ahead.
        return state.blocks().indexBlockedException(ClusterBlockLevel.READ,
            ConnectorSettings.datasourcesIndexSetting.get(settings));
    }

    @Override
    protected final String executorName() {
        return ThreadPool.Names.MANAGEMENT;
    }

    @Override
    protected final DriverChildResponse readResponse(StreamInput in) throws IOException {
        return new DriverChildResponse(in);
    }

    @Override
    protected final void executeRequest(DriverRequest request, ActionListener<DriverChildResponse> listener) {
        // No lookup or I/O happens here: the listener is completed at once on the calling thread.
        listener.onResponse(new DriverChildResponse());
    }
}
