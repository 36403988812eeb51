/*
 * Holds one node's outcome of a connector search: the ConnectorTaskReport the node produced. It is
 * sent back over the wire and rendered into the response body. Every progress counter required by
 * the base node response is read from that report.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.connector.task.ConnectorTask;
import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;

import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ConnectorSearchNodeResponse extends FederateNodesResponse.NodeResponse {
    private ConnectorTask.ConnectorTaskReport taskReport;

    /**
     * The report stays null until setTaskReport is called. isAborted and the counters dereference
     * it, so they must not be called before then.
     */
    ConnectorSearchNodeResponse(DiscoveryNode node) {
        super(node);
    }

    public ConnectorSearchNodeResponse(StreamInput in) throws IOException {
        super(in);
        // The cast requires the stream to carry a connector task report; any other report type
        // throws ClassCastException.
        taskReport = (ConnectorTask.ConnectorTaskReport) TaskReport.readReport(in);
    }

    @Override
    public boolean isAborted() {
        return taskReport.isTimedOut();
    }

    @Override
    public long getTaskCount() {
        return taskReport.getDataOutCount();
    }

    @Override
    public long getCompletedCount() {
        // The counters map onto report figures: completed is the output size, running is the input
        // count, and pending is the input size.
        return taskReport.getDataOutSize();
    }

    @Override
    public long getRunningCount() {
        return taskReport.getDataInCount();
    }

    @Override
    public long getPendingCount() {
        return taskReport.getDataInSize();
    }

    public void setTaskReport(ConnectorTask.ConnectorTaskReport taskReport) {
        this.taskReport = taskReport;
    }

    public ConnectorTask.ConnectorTaskReport getTaskReport() {
        return taskReport;
    }

    @Override
    public XContentBuilder writeNode(XContentBuilder builder, ToXContent.Params params) throws
            IOException {
        // The null guard lets a response that has no report leave the builder unchanged.
        if (taskReport != null) {
            taskReport.toXContent(builder, params);
        }
        return builder;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);

        TaskReport.writeReport(taskReport, out);
    }
}
