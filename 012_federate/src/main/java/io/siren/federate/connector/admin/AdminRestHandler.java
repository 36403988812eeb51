/*
 * Shared base for REST handlers under the connector admin path; it defines only that path constant
 * and a constructor that takes settings.
 */
package io.siren.federate.connector.admin;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

/**
 * Base class for federation admin actions
 */
public abstract class AdminRestHandler extends BaseRestHandler {

    public static final String ADMIN_PATH = "/_siren/connector/admin";


    public AdminRestHandler(Settings settings) {
    }
}
