/*
 * Serves DELETE requests on a path given by the subclass by running a config-document delete
 * action through the cluster admin client. It takes the id and the optional if_seq_no and
 * if_primary_term parameters from the request. The answer is 200 when the response reports a
 * deletion and 404 otherwise, with the serialised response body in both cases.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;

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

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentAction;
import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentRequest;
import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;

public abstract class DeleteConfigDocumentRestHandler extends BaseRestHandler {

    private final String path;
    private final DeleteConfigDocumentAction deleteAction;

    public DeleteConfigDocumentRestHandler(String path, RestController controller, DeleteConfigDocumentAction deleteAction){

        this.path = path;
        this.deleteAction = deleteAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(DELETE, path));
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The id comes from the path or query parameter named id and is passed through unchecked.
        DeleteConfigDocumentRequest deleteRequest = new DeleteConfigDocumentRequest(request.param("id"));

        // When a parameter is absent, the request's own default is read back and kept. A value
        // that is not a long makes paramAsLong fail during preparation, before anything is sent.
        deleteRequest.setIfSeqNo(request.paramAsLong("if_seq_no", deleteRequest.getIfSeqNo()));
        deleteRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", deleteRequest.getIfPrimaryTerm()));

        // The request is fully built before this consumer is returned, and the action runs only
        // when the framework calls the consumer with a channel.
        return channel ->
                client.admin().cluster().execute(deleteAction, deleteRequest, new RestBuilderListener<DeleteConfigDocumentResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(DeleteConfigDocumentResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // A document that was not deleted, for example because it did not exist,
                        // still gets its body written, but with status 404.
                        return new RestResponse(response.isDeleted() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });

    }

}
