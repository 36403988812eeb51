/*
 * Binds one DELETE route at the path given by the subclass. It turns the request into a
 * DeleteConfigDocumentRequest carrying the id and the optional if_seq_no and if_primary_term
 * values. The subclass's delete action then runs through the cluster admin client. The response is
 * rendered as XContent with 200 when a document was deleted and 404 otherwise.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentAction;
import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentRequest;
import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A generic REST handler for deleting connector configuration objects.
 */
public abstract class DeleteConfigRestHandler extends BaseRestHandler {

    private final String path;
    private final DeleteConfigDocumentAction deleteAction;

    public DeleteConfigRestHandler(String path, RestController controller, DeleteConfigDocumentAction deleteAction) {
        this.path = path;
        this.deleteAction = deleteAction;
    }

    @Override
    public List<Route> routes() {
      return Collections.singletonList(new Route(RestRequest.Method.DELETE, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
      // The id comes from the id request parameter; when that parameter is absent, request.param
      // returns null and the request is built with a null id.
      DeleteConfigDocumentRequest deleteRequest = new DeleteConfigDocumentRequest(request.param("id"));
      // Each lookup defaults to the request's current value, so omitting if_seq_no or
      // if_primary_term leaves the value set by the DeleteConfigDocumentRequest constructor in
      // place.
      deleteRequest.setIfSeqNo(request.paramAsLong("if_seq_no", deleteRequest.getIfSeqNo()));
      deleteRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", deleteRequest.getIfPrimaryTerm()));
      // prepareRequest only builds the request; the returned consumer runs the action once the
      // channel is available.
      return channel -> client.admin().cluster().execute(deleteAction,deleteRequest, new RestBuilderListener<DeleteConfigDocumentResponse>(channel) {
        @Override
        public RestResponse buildResponse(DeleteConfigDocumentResponse response, XContentBuilder builder) throws Exception {
          response.toXContent(builder, ToXContent.EMPTY_PARAMS);
          // A missing document still gets its body written, but with status 404 instead of 200.
          return new RestResponse(response.isDeleted() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
        }
      });
    }
  }
