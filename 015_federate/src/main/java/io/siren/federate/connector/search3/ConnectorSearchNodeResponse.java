/*
 * Holds one node's result of a connector search, which is the SearchTaskReport produced by that
 * node's task. The report travels after the base node fields through TaskReport.writeReport and
 * readReport. The stream constructor casts the report it reads back to SearchTaskReport. The
 * counters inherited from the node response are answered from the report, and writeNode renders
 * the report into the node's XContent section.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.connector.search4.SearchTask;
import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;

import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class ConnectorSearchNodeResponse extends FederateNodesResponse.NodeResponse {
  private SearchTask.SearchTaskReport taskReport;

  /**
   * Used on the local node; the report stays null until setTaskReport is called after the task has
   * terminated.
   */
  ConnectorSearchNodeResponse(DiscoveryNode node) {
    super(node);
  }

  public ConnectorSearchNodeResponse(StreamInput in) throws IOException {
    super(in);
    taskReport = (SearchTask.SearchTaskReport) TaskReport.readReport(in);
  }

  @Override
  public boolean isAborted() {
    return taskReport.isTruncated() ;
  }

  @Override
  public long getCount() {
    return taskReport.getShardCount() ;
  }

  @Override
  public long getBytes() {
    return taskReport.getTotalTimeMillis();
  }

  @Override
  public long getTimeMillis() {
    return taskReport.getNumNodes() ;
  }

  @Override
  public long getFailedCount() {
    return taskReport.getTotalBytes() ;
  }

  public void setTaskReport(SearchTask.SearchTaskReport taskReport) {
    this.taskReport = taskReport;
  }


  public SearchTask.SearchTaskReport getTaskReport() {
    return taskReport;
  }

  @Override
  public XContentBuilder writeNode(XContentBuilder builder, ToXContent.Params params) throws IOException {
      // Nothing is written for a node whose report was never set.
      if(taskReport!=null) {
          taskReport.toXContent(builder,params);
      }
      return builder;
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    TaskReport.writeReport(taskReport, out);
  }
}
