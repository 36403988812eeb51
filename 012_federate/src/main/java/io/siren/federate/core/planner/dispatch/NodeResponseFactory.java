/*
 * Wraps the three response kinds a task node can return (per-shard tuple responses, multi-node
 * tuple responses and search responses) in a common NodeResponse adapter. Callers can then ask for
 * status, failures, timeout and a tuple summary without knowing the concrete type. createResponse
 * picks the wrapper by runtime type, and each wrapper is an anonymous subclass of
 * AbstractNodeResponse that keeps the raw response and forwards toXContent to it. The search
 * wrapper's summary reads its children's summaries to total the tuples flowing into it.
 */
package io.siren.federate.core.planner.dispatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.siren.federate.core.action.tuples.ShardTuplesResponse;
import io.siren.federate.core.action.tuples.TuplesNodesResponse;
import io.siren.federate.core.common.PlannerExceptions;
import io.siren.federate.core.planner.PlannerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.OutOfMemoryException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.ShardOperationFailedException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.rest.RestStatus;

public class NodeResponseFactory {

  /**
   * Shared instance returned by getInstance; the factory keeps no state of its own.
   */
  private static NodeResponseFactory INSTANCE = new NodeResponseFactory();

  public static NodeResponseFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Any other response type raises a PlannerException naming its simple class name; a null rsp
   * matches no branch and fails on getClass.
   */
  public NodeResponse createResponse(ActionResponse rsp) {
    if (rsp instanceof ShardTuplesResponse) {
      return createShardResponse((ShardTuplesResponse) rsp);
    }
    if (rsp instanceof TuplesNodesResponse) {
      return createNodesResponse((TuplesNodesResponse<? extends TuplesNodesResponse.Entry>) rsp);
    }
    if (rsp instanceof SearchResponse) {
      return createSearchResponse((SearchResponse) rsp);
    }
    throw new PlannerException("Invalid action response received: " + rsp.getClass().getSimpleName());
  }

  public NodeResponse<ShardTuplesResponse> createShardResponse(final ShardTuplesResponse rsp) {
    return new AbstractNodeResponse<ShardTuplesResponse>(rsp) {
      // Failed when any shard failure is caused by Arrow running out of memory or is a resource
      // failure according to PlannerExceptions, or when shards exist but none succeeded. With 3
      // total, 1 successful and an ordinary failure this gives false; with 3 total and 0
      // successful it gives true; with 0 total shards it gives false.
      @Override
      public boolean hasFailures() {
        if (rsp.getShardFailures().length == 0) {
          return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
        } else {

          for (final ShardOperationFailedException failure : rsp.getShardFailures() ){
            final Throwable cause = failure.getCause();
            if (cause instanceof OutOfMemoryException){
              return true;
            }
            if (PlannerExceptions.isResourceFailure(cause)) {
              return true;
            }
          }

          return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
        }
      }

      // Collects the cause of each shard failure in order, giving an empty list when no shard
      // failed.
      @Override
      public List<Throwable> getFailures() {
        List<Throwable> failures = new ArrayList<>();
        for (final ShardOperationFailedException e : rsp.getShardFailures()) {
          failures.add(e.getCause());
        }
        return failures;
      }

      @Override
      public boolean isTimedOut() {
        return rsp.isTimedOut();
      }

      // The size fields always carry the raw byte count and add a readable form only when the
      // builder is in human mode.
      @Override
      public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject("summary");
        builder.field("tuples_out_count", rsp.getTuplesOutCount());
        builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(rsp.getTuplesOutSize()));
        builder.field("tuples_in_count", rsp.getTuplesInCount());
        builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(rsp.getTuplesInSize()));
        builder.endObject();
        return builder;
      }

      // Derived by Elasticsearch from the successful and total shard counts and the shard
      // failures.
      @Override
      public RestStatus status() {
        return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
      }

      @Override
      public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return rsp.toXContent(builder, params);
      }
    };
  }

  public NodeResponse<TuplesNodesResponse<? extends TuplesNodesResponse.Entry>> createNodesResponse(final TuplesNodesResponse<? extends TuplesNodesResponse.Entry> rsp) {
    return new AbstractNodeResponse<TuplesNodesResponse<? extends TuplesNodesResponse.Entry>>(rsp) {
      // Failed when any node reported a failure, or when no node returned a result at all.
      @Override
      public boolean hasFailures() {
        if (rsp.hasFailures()) {
          return true;
        }
        return rsp.getNodes().isEmpty();
      }

      @Override
      public List<Throwable> getFailures() {
        List<Throwable> failures = new ArrayList<>();
        for (final FailedNodeException e : rsp.failures()) {
          failures.add(e.getCause());
        }
        return failures;
      }

      @Override
      public boolean isTimedOut() {
        return rsp.isTimedOut();
      }

      // With no failures, an empty node list maps to 503 and anything else to 200. With failures,
      // the highest HTTP code among them wins, starting from 200; failures of 404 and 500 give
      // 500.
      @Override
      public RestStatus status() {
        if (!rsp.hasFailures()) {

          if (rsp.getNodes().isEmpty()) {
            return RestStatus.SERVICE_UNAVAILABLE;
          } else {
            return RestStatus.OK;
          }

        } else {
          RestStatus status = RestStatus.OK;
          if (rsp.hasFailures()) {
            for (final FailedNodeException failure : rsp.failures()) {
              final RestStatus shardStatus = failure.status();
              if (shardStatus.getStatus() >= status.getStatus()) {
                status = failure.status();
              }
            }
          }
          return status;
        }

      }

      // Same summary layout as the shard wrapper, filled from the nodes response totals.
      @Override
      public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject("summary");
        builder.field("tuples_out_count", rsp.getTuplesOutCount());
        builder.humanReadableField("tuples_out_size_bytes", "tuples_out_size", new ByteSizeValue(rsp.getTuplesOutSize()));
        builder.field("tuples_in_count", rsp.getTuplesInCount());
        builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(rsp.getTuplesInSize()));
        builder.endObject();
        return builder;
      }

      @Override
      public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return rsp.toXContent(builder, params);
      }
    };
  }

  public NodeResponse<SearchResponse> createSearchResponse(final SearchResponse rsp) {
    return new AbstractNodeResponse<SearchResponse>(rsp) {
      // Shard failures alone do not mark a search as failed here; only having shards with none
      // successful does.
      @Override
      public boolean hasFailures() {
        if (rsp.getShardFailures().length == 0) {
          return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
        } else {
          return rsp.getSuccessfulShards() == 0 && rsp.getTotalShards() > 0;
        }
      }

      @Override
      public List<Throwable> getFailures() {
        List<Throwable> failures = new ArrayList<>();
        for (final ShardOperationFailedException e : rsp.getShardFailures()) {
          failures.add(e.getCause());
        }
        return failures;
      }

      @Override
      public boolean isTimedOut() {
        return rsp.isTimedOut();
      }

      // The outgoing count is the search's total hit count, or null when no total was tracked. The
      // incoming totals are summed from the children: each child's summary is rendered to a
      // standalone JSON object and parsed with Jackson, and its tuples_out_count and
      // tuples_out_size_bytes are added up. A missing or null field reads as 0. For example,
      // children reporting 10 and 5 tuples out give a tuples_in_count of 15.
      @Override
      public XContentBuilder writeSummary(TaskNodeResponse taskNodeResponse, XContentBuilder builder, ToXContent.Params params) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        // aggregate the children's tuples_out as tuples_in
        long totalTuplesOutCount = 0;
        long totalTuplesOutSize = 0;

        // write out tuples_out
        builder.startObject("summary");
        builder.field("tuples_out_count", rsp.getHits().getTotalHits() == null ? null : rsp.getHits().getTotalHits().value);

        for (TaskNodeResponse res : taskNodeResponse.getChildren()) {
          XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
          jsonBuilder.startObject();
          jsonBuilder = res.getResponseAdapter().writeSummary(res, jsonBuilder, ToXContent.EMPTY_PARAMS);
          jsonBuilder.endObject();

          JsonNode node = mapper.readTree(Strings.toString(jsonBuilder));
          totalTuplesOutCount += node.path("summary").path("tuples_out_count").asLong();
          totalTuplesOutSize += node.path("summary").path("tuples_out_size_bytes").asLong();
        }
        builder.field("tuples_in_count", totalTuplesOutCount);
        builder.humanReadableField("tuples_in_size_bytes", "tuples_in_size", new ByteSizeValue(totalTuplesOutSize));
        builder.endObject();
        return builder;
      }

      @Override
      public RestStatus status() {
        return RestStatus.status(rsp.getSuccessfulShards(), rsp.getTotalShards(), rsp.getShardFailures());
      }

      @Override
      public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return rsp.toXContent(builder, params);
      }
    };
  }

  /**
   * Base for the three wrappers; it holds the raw response for getResponse and supplies a toString
   * they all share.
   */
  private static abstract class AbstractNodeResponse<R extends ActionResponse> implements NodeResponse<R> {

    private final R response;

    private AbstractNodeResponse(R rsp) {
      this.response = rsp;
    }

    public R getResponse() {
      return response;
    }

    /**
     * Renders pretty-printed JSON, wrapping fragment output in an enclosing object. Any exception
     * while rendering yields a one-field error object with the detailed message instead of
     * propagating.
     */
    @Override
    public final String toString() {
      try {
        final XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.prettyPrint();
        if (isFragment()) {
          builder.startObject();
        }
        toXContent(builder, EMPTY_PARAMS);
        if (isFragment()) {
          builder.endObject();
        }
        return Strings.toString(builder);
      } catch (final Exception e) {
        return "{ \"error\" : \"" + ExceptionsHelper.detailedMessage(e) + "\"}";
      }
    }

  }

}
