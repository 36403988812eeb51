/*
 * Builds the HTTP reply for an abort request from a GetJobResponse. The response is serialized
 * into the channel's builder, and the status is 404 when getJob returns null and 200 otherwise. An
 * abort aimed at a job the transport side did not return therefore surfaces as not found, and the
 * body is still written in both cases.
 */
package io.siren.federate.connector.jobs;

import io.siren.federate.connector.action.job.get.GetJobResponse;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class AbortJobListener extends RestBuilderListener<GetJobResponse> {

    final AbortJobAction owner;

    AbortJobListener(AbortJobAction owner, RestChannel channel) {
        super(channel);
        this.owner = owner;
    }

    public final RestResponse buildTypedResponse(
        GetJobResponse response, XContentBuilder builder)
        throws Exception {

      response.toXContent(builder, ToXContent.EMPTY_PARAMS);

      return new RestResponse(
          response.getJob() == null ? RestStatus.NOT_FOUND : RestStatus.OK,
          builder);
    }

    @Override
    public RestResponse buildResponse(GetJobResponse response, XContentBuilder builder)
        throws Exception {
      return buildTypedResponse(response, builder);
    }
}
