/*
 * Writes a RunningJobsResponse into the channel's builder and always answers 200. Unlike the
 * sibling listeners it has no found or null check, so the status never depends on what the
 * response contains. Transport failures bypass buildResponse, and the inherited listener reports
 * them.
 */
package io.siren.federate.connector.jobs;

import io.siren.federate.connector.action.job.runningjobs.RunningJobsResponse;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class GetRunningJobsListener extends RestBuilderListener<RunningJobsResponse> {

    final GetRunningJobsAction owner;

    GetRunningJobsListener(GetRunningJobsAction owner, RestChannel channel) {
        super(channel);
        this.owner = owner;
    }

    public final RestResponse buildTypedResponse(
        RunningJobsResponse response, XContentBuilder builder)
        throws Exception {

      response.toXContent(builder, ToXContent.EMPTY_PARAMS);

      return new RestResponse(
          RestStatus.OK,
          builder);
    }

    @Override
    public RestResponse buildResponse(final RunningJobsResponse response, final XContentBuilder builder)
        throws Exception {
      return buildTypedResponse(response, builder);
    }
}
