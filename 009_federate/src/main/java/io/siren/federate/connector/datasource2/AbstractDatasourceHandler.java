/*
 * Shared base for the datasource REST handlers: holds the common path prefix and derives each
 * handler's name from its class.
 */
package io.siren.federate.connector.datasource2;

import java.util.Locale;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

public abstract class AbstractDatasourceHandler extends BaseRestHandler {
    public static final String DATASOURCE_PATH = "/_siren/connector/datasource";

    public AbstractDatasourceHandler(final Settings settings) {
    }

    @Override
    public String getName() {
        // For example, DatasourceGetHandler becomes "siren_datasourcegethandler"; Locale.ROOT
        // keeps the lowercasing independent of the default locale.
        return "siren_" + getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }
}
