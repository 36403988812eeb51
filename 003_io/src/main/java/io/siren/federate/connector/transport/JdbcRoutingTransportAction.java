/*
 * Transport action base that decides per node whether to run locally or forward, based on the JDBC
 * node-attribute setting read once at construction. On the local path it checks cluster blocks,
 * then hands the work to a named thread pool, which calls operateWithTask and so the subclass's
 * executeRequest. On the forward path it picks a random node whose connector.jdbc attribute is
 * true and sends the same action there, decoding the reply with readResponse. Subclasses supply
 * executorName, readResponse, executeRequest and checkBlock.
 */
package io.siren.federate.connector.transport;

import io.siren.federate.connector.settings.ConnectorSettings;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionRunnable;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportService;

/**
 * Either runs the operation locally on a named executor after a cluster block check, or forwards
 * the request to a random node with JDBC enabled. The node attribute connector.jdbc decides which.
 */
public abstract class JdbcRoutingTransportAction<Request extends ActionRequest, Response extends ActionResponse>
		extends HandledTransportAction<Request, Response> {

	/**
	 * True when the JDBC node-attribute setting is on; it selects local execution over forwarding.
	 */
	private final boolean useClusterBlocks;
	private final String executor;

	protected final TransportService transportService;

	protected final ClusterService clusterService;

	protected final Settings settings;

	protected final ThreadPool threadPool;

	protected JdbcRoutingTransportAction(Settings settings, String actionName, TransportService transportService,
			ClusterService clusterService, ThreadPool threadPool, ActionFilters actionFilters,
			IndexNameExpressionResolver indexNameExpressionResolver, Writeable.Reader<Request> request) {
		this(settings, actionName, true, transportService, clusterService, threadPool, actionFilters,
				indexNameExpressionResolver, request);
	}

	private JdbcRoutingTransportAction(Settings settings, String actionName, boolean canTripCircuitBreaker,
			TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
			ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
			Writeable.Reader<Request> request) {
		// The direct executor makes doExecute run on the calling thread; the local path moves the
		// real work onto the named executor itself.
		super(actionName, canTripCircuitBreaker, transportService, actionFilters, request, EsExecutors.DIRECT_EXECUTOR_SERVICE);
		this.threadPool = threadPool;
		this.transportService = transportService;
		this.clusterService = clusterService;
		this.useClusterBlocks = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
		// executorName is called from this constructor, so a subclass's implementation runs before
		// that subclass's own fields are assigned and must not depend on them.
		this.executor = executorName();
		this.settings = settings;
	}

	protected abstract String executorName();

	protected abstract Response readResponse(StreamInput in) throws IOException;

	protected abstract void executeRequest(Request request, ActionListener<Response> listener) throws Exception;

	/**
	 * Hook for subclasses that need the task; the default ignores it and delegates to
	 * executeRequest.
	 */
	protected void operateWithTask(Request request, ActionListener<Response> listener, Task esTask) throws Exception {
		executeRequest(request, listener);
	}

	protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

	/**
	 * This task-less overload always throws, and being final it cannot be overridden, so callers
	 * have to go through the task-taking variant.
	 */
	protected final void doExecute(Request request, ActionListener<Response> listener) {
		throw new UnsupportedOperationException("task parameter is required for this operation");
	}

	@Override
	protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
		ClusterState clusterState = clusterService.state();
		if (task != null) {
			// Links the request to the current task on this node, so work done for it, including a
			// forwarded request, is recorded as a child of that task.
			request.setParentTask(clusterService.localNode().getId(), task.getId());
		}
		DiscoveryNodes nodes = clusterState.nodes();
		if (useClusterBlocks) {
			ClusterBlockException blockException = checkBlock(request, clusterState);
			// A block fails the listener at once and nothing is scheduled.
			if (blockException != null) {
				listener.onFailure(blockException);
			} else {
				ActionListener<Response> delegate = new ActionListener<Response>() {
					@Override
					public void onResponse(Response response) {
						listener.onResponse(response);
					}

					@Override
					public void onFailure(Exception t) {
						listener.onFailure(t);
					}
				};
				// ActionRunnable routes any exception thrown in doRun to the listener's onFailure,
				// so an exception from executeRequest still reaches the caller.
				threadPool.executor(executor).execute(new ActionRunnable<Response>(delegate) {
					@Override
					protected void doRun() throws Exception {
						operateWithTask(request, this.listener, task);
					}
				});
			}
		} else {
			// forward the request to a random node with JDBC enabled
			String[] jdbcNodes = nodes.resolveNodes("connector.jdbc".concat(":true"));
			// With no matching node the request fails at once instead of being sent nowhere.
			if (jdbcNodes.length == 0) {
				listener.onFailure(new ElasticsearchException(
						"There are no connector nodes with JDBC enabled that can process the request at this time."));
				return;
			}
			// The index is uniform in [0, length); with three JDBC nodes it is 0, 1 or 2.
			int ordinal = ThreadLocalRandom.current().nextInt(0, jdbcNodes.length);
			DiscoveryNode targetNode = nodes.get(jdbcNodes[ordinal]);
			transportService.sendRequest(targetNode, actionName, request,
					new ActionListenerResponseHandler<Response>(listener, this::readResponse, EsExecutors.DIRECT_EXECUTOR_SERVICE) {
						@Override
						public void handleException(TransportException exp) {
							listener.onFailure(exp);
						}
					});
		}
	}
}
