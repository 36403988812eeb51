/*
 * Turns a RunIngestionResponse into a REST reply by serializing it with empty params into the
 * channel's builder. The status follows isFound: 200 when true and 404 when false, and the body is
 * written in both cases. The framework calls buildResponse on success, and buildResponse only
 * delegates to the final buildTypedResponse, so the status rule lives in one place that subclasses
 * cannot override.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.action.ingestion.run.RunIngestionResponse;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class RunIngestionListener extends RestBuilderListener<RunIngestionResponse> {

    final RunIngestionAction owner;

    RunIngestionListener(RunIngestionAction owner, RestChannel channel) {
        super(channel);
        this.owner = owner;
    }

    public final RestResponse buildTypedResponse(
        RunIngestionResponse response, XContentBuilder builder)
        throws Exception {
      response.toXContent(builder, ToXContent.EMPTY_PARAMS);

      return new RestResponse(
          response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
          builder);
    }

    @Override
    public RestResponse buildResponse(RunIngestionResponse response, XContentBuilder builder)
        throws Exception {
      return buildTypedResponse(response, builder);
    }
}
