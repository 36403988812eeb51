package io.siren.federate.core.constants;

import io.siren.federate.connector.settings.ConnectorSettings;

/**
 * Constants shared by the connector's node-level requests.
 */
public final class CoreConstants {

    /**
     * Node selector that targets the nodes whose connector.jdbc attribute is true, the nodes that
     * run connector jobs.
     */
    public static final String NODE_SELECTOR = ConnectorSettings.jdbcNodeAttributePrefix + ":true";

    private CoreConstants() {
    }
}
