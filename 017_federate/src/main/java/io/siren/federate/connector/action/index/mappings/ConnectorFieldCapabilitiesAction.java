/*
 * Declares the transport action that fetches the field capabilities of virtual indices and answers
 * with an IndexFieldCapsResponse.
 */
package io.siren.federate.connector.action.index.mappings;

import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import org.elasticsearch.action.ActionType;

/**
 * Gets the field capabilities of a virtual index from its datasource.
 */
public class ConnectorFieldCapabilitiesAction extends ActionType<IndexFieldCapsResponse> {

    public static final String NAME = "indices:data/read/federate/connector/field_caps";
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final ConnectorFieldCapabilitiesAction INSTANCE = new ConnectorFieldCapabilitiesAction();

    private ConnectorFieldCapabilitiesAction() {
        super(NAME);
    }
}
