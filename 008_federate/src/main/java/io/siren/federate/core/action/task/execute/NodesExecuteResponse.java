package io.siren.federate.core.action.task.execute;

import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TimeoutTaskReport;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Collects one task report from each node that answered.
 */
public class NodesExecuteResponse<C extends TaskReport> extends FederateNodesResponse<NodesExecuteResponse.NodeExecuteResponse<C>> {

	public NodesExecuteResponse(StreamInput in) throws IOException {
		super(in);
	}

	@Override
	public boolean isAborted() {
		// True as soon as any node's report shows a timeout.
		return getNodes().stream().anyMatch(nodeResponse -> nodeResponse.isAborted());
	}

	@Override
	protected List<NodeExecuteResponse<C>> readNodesFrom(final StreamInput in) throws IOException {
		return in.readCollectionAsList(NodeExecuteResponse::new);
	}

	@Override
	protected void writeNodesTo(final StreamOutput out, final List<NodeExecuteResponse<C>> nodes) throws IOException {
		out.writeCollection(nodes);
	}

	/**
	 * Create a new {@link NodesExecuteResponse}.
	 *
	 * @param clusterName The cluster name.
	 * @param responses The successful node-level responses.
	 * @param failures The node-level failures.
	 */
	NodesExecuteResponse(final ClusterName clusterName, final List<NodeExecuteResponse<C>> responses, final List<FailedNodeException> failures) {
		super(clusterName, responses, failures);
	}

	@Override
	public List<NodeExecuteResponse<C>> getNodes() {
		return super.getNodes();
	}
	
	/**
	 * The response class for a single node.
	 *
	 */
	public static class NodeExecuteResponse<C extends TaskReport> extends FederateNodesResponse.NodeResponse {

		private C report;
		
		/**
		 * Create a new {@link NodeExecuteResponse}.
		 *
		 * @param node The node.
		 */
		NodeExecuteResponse(DiscoveryNode node) {
			// The report stays null until setReport is called.
			super(node);
		}

		/**
		 * Read a {@link NodeExecuteResponse} from the {@code in}put stream.
		 *
		 * @param in The input stream.
		 */
		public NodeExecuteResponse(final StreamInput in) throws IOException {
			super(in);
			// The report is read after the base fields. The cast to C is unchecked, so a report of
			// another type fails only when used as C.
			report = (C) TaskReport.readReport(in);
		}

		@Override
		public boolean isAborted() {
			// Only timeout reports can mark a node as aborted. Any other report, or none, means
			// not aborted.
			if (report instanceof TimeoutTaskReport) {
				return ((TimeoutTaskReport) report).isTimedOut();
			} else {
				return false;
			}
		}
		
		/**
		 * The counters map report data as follows: task count is the output count, completed is
		 * the output size, running is the input count, pending is the input size. All four need a
		 * report set.
		 */
		@Override
		public long getTaskCount() {
			return report.getDataOutCount();
		}
		
		@Override
		public long getCompletedCount() {
			return report.getDataOutSize();
		}
		
		@Override
		public long getRunningCount() {
			return report.getDataInCount();
		}
		
		@Override
		public long getPendingCount() {
			return report.getDataInSize();
		}

		public void setReport(final C report) {
			this.report = report;
		}

		public C getReport() {
			return report;
		}
		
		/**
		 * Write the report, if any.
		 *
		 * @param builder The JSON builder.
		 * @param params Optional serialization params.
		 * @return Always the {@code builder}.
		 * @throws IOException if an I/O error occurs when writing the {@code builder}.
		 */
		@Override
		public XContentBuilder writeNode(XContentBuilder builder, ToXContent.Params params) throws IOException {
			// A node with no report adds nothing to the output.
			if (this.report != null) {
				this.report.toXContent(builder, params);
			}
			return builder;
		}

		@Override
		public void writeTo(final StreamOutput out) throws IOException {
			super.writeTo(out);
			// Written after the base fields, in the order the stream constructor reads.
			TaskReport.writeReport(report, out);
		}

	}
}
