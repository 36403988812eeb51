/*
 * Base for the connector's index REST handlers; it fixes the shared path prefix and keeps the node
 * settings that subclasses may read.
 */
package io.siren.federate.connector.index.rest;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

public abstract class AbstractIndexRestHandler extends BaseRestHandler {

    public static final String INDEX_PATH = "/_siren/connector/index";
    protected final Settings settings;

    public AbstractIndexRestHandler(Settings settings) {
        this.settings = settings;
    }

}
