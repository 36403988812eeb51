/*
 * Shared base for the virtual-index REST handlers. It holds their common URL prefix and the node
 * settings passed in at construction.
 */
package io.siren.federate.connector.index;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

public abstract class RestIndexHandlerBase extends BaseRestHandler {

    public static final String indexPath = "/_siren/connector/index";

    protected final Settings settings;

    public RestIndexHandlerBase(final Settings settings) {
        this.settings = settings;
    }
}
