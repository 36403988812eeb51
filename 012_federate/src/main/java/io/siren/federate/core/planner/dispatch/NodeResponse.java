package io.siren.federate.core.planner.dispatch;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Trait for an elasticsearch response adapter
 * allows to be either an individual shard response, or a node response or
 * a cluster response
 */
public interface NodeResponse<R extends ActionResponse> extends ToXContentObject {

  RestStatus status();

  /**
   * The wrapped elasticsearch response.
   */
  R getResponse();

  /**
   * The failure criterion differs by response kind and can be true while getFailures is empty.
   */
  boolean hasFailures();

  List<Throwable> getFailures();

  boolean isTimedOut();

  /**
   * Writes a "summary" object into builder. taskNodeResponse gives access to child results.
   */
  XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException;
}
