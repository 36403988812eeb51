/*
 * Base class for the index REST handlers, giving them the shared path prefix and the node settings
 * passed at construction.
 */
package io.siren.federate.connector.index;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

/**
 * Base REST handler for the connector index endpoints.
 * 
 */
public abstract class IndexBaseAction extends BaseRestHandler {

    public static final String INDEX_BASE_PATH = "/_siren/connector/index";

    protected final Settings settings;

    public IndexBaseAction(Settings settings) {
        this.settings = settings;
    }
}
