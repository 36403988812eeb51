/*
 * Holds one node's benchmark report and sends it after the base node fields, using TaskReport's
 * own read and write helpers. The report may be absent: the node-only constructor leaves it null
 * until setReport is called, and rendering then writes nothing.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import io.siren.federate.core.task.TaskReport;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class NodeBenchmarkResponse<R extends TaskReport> extends BaseNodeResponse {

    private R report;

    public NodeBenchmarkResponse(DiscoveryNode node) {
        super(node);
    }

    public NodeBenchmarkResponse(StreamInput in) throws IOException {
        super(in);
        // The cast is unchecked because of erasure. A report of another type would only fail
        // later, where it is used as R.
        this.report = (R) TaskReport.readReport(in);
    }

    public void setReport(R rprt) {
        this.report = rprt;
    }

    public R getReport() {
        return report;
    }

    // Delegates to the report, if any, to render its data.
    public XContentBuilder reportToXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        if (report != null) {
            report.toXContent(builder, params);
        }
        return builder;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        TaskReport.writeReport(report, out);
    }
}
