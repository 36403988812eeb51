/*
 * Gathers the per-node reports of a join task. Each NodeJoinResponse wraps one TaskReport and
 * reads and writes it through TaskReport's static helpers. JoinResponse sums row counts over the
 * nodes and marks itself aborted when any node's report shows a timeout. The generic progress
 * counters of the base node response are filled from the report's data counts and sizes.
 */
package io.siren.federate.core.action.task.join;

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
 * The reports of the join task on each node.
 */
public class JoinResponse extends FederateNodesResponse<JoinResponse.NodeJoinResponse> {

    public JoinResponse(ClusterName clusterName, List<NodeJoinResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public JoinResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<NodeJoinResponse> readNodesFrom(StreamInput in) throws IOException {
        // Uses the NodeJoinResponse stream constructor, which must mirror what writeNodesTo writes
        // for each node.
        return in.readCollectionAsList(NodeJoinResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeJoinResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    @Override
    public boolean isAborted() {
        // True as soon as one node timed out. An empty node list gives false.
        return getNodes().stream().anyMatch(NodeJoinResponse::isAborted);
    }

    /**
     * The number of joined rows the nodes wrote.
     */
    public long getOutputCount() {
        // Sums the rows written over all nodes: nodes writing 3 and 5 rows give 8, and an empty
        // node list gives 0.
        return getNodes().stream().mapToLong(node -> node.report.getDataOutCount()).sum();
    }

    /**
     * The number of input rows the nodes read.
     */
    public long getInputCount() {
        return getNodes().stream().mapToLong(node -> node.report.getDataInCount()).sum();
    }

    /**
     * The report of the join task of one node.
     */
    public static class NodeJoinResponse extends FederateNodesResponse.NodeResponse {
        private final TaskReport report;

        public NodeJoinResponse(DiscoveryNode node, TaskReport report) {
            super(node);
            this.report = report;
        }

        public NodeJoinResponse(StreamInput in) throws IOException {
            super(in);
            this.report = TaskReport.readReport(in);
        }

        public TaskReport getReport() {
            return report;
        }

        @Override
        public boolean isAborted() {
            // Only a TimeoutTaskReport whose timed-out flag is set marks a node aborted. A report
            // of any other type never does.
            return report instanceof TimeoutTaskReport timeoutReport && timeoutReport.isTimedOut();
        }

        /**
         * The base progress counters are taken from the report: the task count is the rows
         * written, completed is the output size, running is the rows read, and pending is the
         * input size.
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

        @Override
        public XContentBuilder writeNode(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // The node's XContent body is exactly the report's own rendering.
            return report.toXContent(builder, params);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The base node fields go first, then the report, in the order the stream constructor
            // reads them.
            super.writeTo(out);
            TaskReport.writeReport(report, out);
        }
    }
}
