/*
 * Handles PUT and POST at one path. The subclass builds a typed put request from the id, body and
 * content type, and the put action then runs through the cluster admin client. An id equal to the
 * search action name, ignoring case, is refused before any request is built. Optional if_seq_no
 * and if_primary_term values are copied onto the request, and the reply is 201 when the action
 * reports a created document and 200 otherwise.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequest;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;

/**
 * A generic REST handler for creating or updating connector configuration objects.
 */
public abstract class PutConfigRestHandler<Request extends ConfigDocumentPutRequest<Request>> extends BaseRestHandler {

    /**
     * A name the id may not take; prepareRequest rejects it.
     */
    private final String searchActionName;
    private final String path;
    private final ActionType<ConfigDocumentPutAction> putAction;

    public PutConfigRestHandler(String path, String searchActionName, RestController controller, ActionType<ConfigDocumentPutAction> putAction) {
        this.searchActionName = searchActionName;
        this.path = path;
        this.putAction = putAction;
    }

    @Override
    public List<Route> routes() {
      return Collections.unmodifiableList(Arrays.asList(new Route(RestRequest.Method.PUT, path), new Route(RestRequest.Method.POST, path)));
    }

    /**
     * Subclass hook that builds the concrete request type from the id, the body bytes and the
     * content type the client declared.
     */
    protected abstract Request createRequest(String id, BytesReference bytesReference, XContentType xContentType);

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
      String id = request.param("id");
      // The comparison ignores case: if searchActionName were "abc", both "abc" and "ABC" would be
      // refused. The IllegalArgumentException is thrown before any channel consumer exists, so no
      // action runs.
      if (id.compareToIgnoreCase(searchActionName) == 0) {
        throw new IllegalArgumentException(String.format("[%s] invalid id.", searchActionName));
      } else {
        Request putConfigDocumentRequest = createRequest(request.param("id"), request.content(), request.getXContentType());
        // Defaults are the request's own values, so a missing parameter keeps whatever
        // createRequest set.
        putConfigDocumentRequest.setIfSeqNo(request.paramAsLong("if_seq_no", putConfigDocumentRequest.getIfSeqNo()));
        putConfigDocumentRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", putConfigDocumentRequest.getIfPrimaryTerm()));
        return channel -> client.admin().cluster().execute(putAction, putConfigDocumentRequest, new RestBuilderListener<ConfigDocumentPutAction>(channel) {
          @Override
          public RestResponse buildResponse(ConfigDocumentPutAction response, XContentBuilder builder) throws Exception {
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            // The status depends on isCreated: 201 for a new document, 200 for an update of an
            // existing one.
            return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
          }
        });
      }
    }
  }
