/*
 * Holds one node's SearchJobReport and answers the node-level metrics (truncation, tuple count,
 * duration, node count, data size) by reading them from that report. The report is serialized
 * through TaskReport's generic read and write helpers. ConnectorSearchResponse uses the static
 * readNodeResponse to rebuild each element of its node list.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.search2.SearchJob;
import io.siren.federate.core.task.TaskNodesResponse;
import io.siren.federate.core.task2.TaskReport;

import java.io.IOException;

import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ConnectorSearchNodeResponse
        extends TaskNodesResponse.TaskNodeResponse {

  /**
   * TransportConnectorSearchAction sets this only after the job has terminated. The metric getters
   * read it directly, whereas toXContentBody writes nothing when it is null.
   */
  private SearchJob.SearchJobReport taskReport;

  /**
   * Used by readNodeResponse, which fills the node and report from the stream.
   */
  ConnectorSearchNodeResponse() {

  }

  ConnectorSearchNodeResponse(DiscoveryNode node) {

    super(node);
  }

  @Override
  public boolean isTruncated() {

    return taskReport.isTruncated();
  }

  @Override
  public long getTupleCount() {

    return taskReport.getTupleCount();
  }

  @Override
  public long getDuration() {

    return taskReport.getDuration();
  }

  @Override
  public long getNodeCount() {

    return taskReport.getNodeCount();
  }

  @Override
  public long getDataSize() {

    return taskReport.getDataSize();
  }

  public void setTaskReport(SearchJob.SearchJobReport taskReport) {

    this.taskReport = taskReport;
  }

  public SearchJob.SearchJobReport getTaskReport() {

    return taskReport;
  }

  @Override
  public XContentBuilder toXContentBody(XContentBuilder builder, ToXContent.Params params)
          throws IOException {

    if (taskReport != null) {
      taskReport.toXContent(builder, params);
    }

    return builder;
  }

  @Override
  public void readFrom(StreamInput in)
          throws IOException {

    super.readFrom(in);
    // The cast relies on the stream holding the SearchJobReport that writeTo wrote on the sending
    // node.
    taskReport = (SearchJob.SearchJobReport) TaskReport.readReport(in);
  }

  @Override
  public void writeTo(StreamOutput out)
          throws IOException {

    super.writeTo(out);
    TaskReport.writeReport(taskReport, out);
  }

  /**
   * Acts as the per-element reader in ConnectorSearchResponse.readNodesFrom.
   */
  public static ConnectorSearchNodeResponse readNodeResponse(StreamInput in)
          throws IOException {

    ConnectorSearchNodeResponse nodeInfo = new ConnectorSearchNodeResponse();
    nodeInfo.readFrom(in);
    return nodeInfo;
  }
}
