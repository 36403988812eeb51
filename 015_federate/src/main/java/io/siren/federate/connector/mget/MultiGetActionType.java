/*
 * Registers the connector multi-get under a fixed action name as one shared instance whose
 * response type is MultiGetResponse.
 */
package io.siren.federate.connector.mget;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.get.MultiGetResponse;

/**
 * Action type for the connector multi-get.
 */
public class MultiGetActionType extends ActionType<MultiGetResponse> {

    public static final MultiGetActionType INSTANCE = new MultiGetActionType();
    public static final String NAME = "indices:data/read/federate/connector/mget";

    private MultiGetActionType() {
        super(NAME);
    }
}
