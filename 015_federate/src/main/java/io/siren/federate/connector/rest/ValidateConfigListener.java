/*
 * Renders a ConfigValidateResponse for the ValidateConfigAction endpoints, with buildResponse
 * delegating to toRestResponse.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class ValidateConfigListener extends RestBuilderListener<ConfigValidateResponse> {

    ValidateConfigListener(final ValidateConfigAction handler, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(
        ConfigValidateResponse ingResponse, 
        XContentBuilder builder) 
        throws Exception 
    {
        ingResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // A valid document yields 200 and an invalid one 404; the serialized response written
        // above is the body in both cases.
        return new RestResponse(ingResponse.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }
 

    /**
     * RestBuilderListener invokes this only when the validation action succeeds.
     */
    @Override
    public RestResponse buildResponse(ConfigValidateResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
