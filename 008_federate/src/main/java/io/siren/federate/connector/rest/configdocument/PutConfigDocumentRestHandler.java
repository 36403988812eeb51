/*
 * Serves PUT and POST requests on a subclass-given path that store a config document through a put
 * action run by the cluster admin client. A subclass builds the concrete request from the id, body
 * and content type. The handler first rejects an id equal to the reserved search name. It then
 * applies the optional if_seq_no and if_primary_term parameters and answers 201 for a newly
 * created document or 200 otherwise.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.POST;
import static org.elasticsearch.rest.RestRequest.Method.PUT;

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

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutRequest;

public abstract class PutConfigDocumentRestHandler<Request extends ConfigDocumentPutRequest<Request>> extends BaseRestHandler {

    /**
     * An id that would clash with the search endpoint name, so documents cannot be stored under
     * it.
     */
    private final String searchActionName;
    private final String path;
    private final ActionType<ConfigDocumentPutAction> putAction;

    public PutConfigDocumentRestHandler(String path, String searchActionName, RestController controller, ActionType<ConfigDocumentPutAction> putAction){
        this.searchActionName = searchActionName;
        this.path = path;
        this.putAction = putAction;
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(
                new Route(PUT, path),
                new Route(POST, path)

        ));

    }

    /**
     * Called once per request after the id check, with the body and the content type the client
     * declared.
     */
    protected abstract Request createRequest(String id, BytesReference source, XContentType xContentType);

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The comparison ignores case: if searchActionName were find, the ids find and FIND would
        // both be rejected with an IllegalArgumentException before any action runs.
        if(request.param("id").compareToIgnoreCase(searchActionName) == 0){
            throw new IllegalArgumentException(String.format("[%s] invalid id.", searchActionName));
        }

        ConfigDocumentPutRequest putConfigDocumentRequest = createRequest(request.param("id"), request.content(), request.getXContentType());

        // An absent parameter keeps the request's own default value; a non-numeric value fails
        // here, during preparation.
        putConfigDocumentRequest.setIfSeqNo(request.paramAsLong("if_seq_no", putConfigDocumentRequest.getIfSeqNo()));
        putConfigDocumentRequest.setIfPrimaryTerm(request.paramAsLong("if_primary_term", putConfigDocumentRequest.getIfPrimaryTerm()));

        return channel ->
                client.admin().cluster().execute(putAction, putConfigDocumentRequest, new RestBuilderListener<ConfigDocumentPutAction>(channel) {
                    @Override
                    public RestResponse buildResponse(ConfigDocumentPutAction response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // isCreated separates a new document (201) from an update of an existing
                        // one (200).
                        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
                    }
                });

    }

}
