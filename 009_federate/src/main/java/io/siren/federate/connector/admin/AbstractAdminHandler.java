/*
 * Base for REST handlers under ADMIN_PATH; subclasses supply routes, name and request handling,
 * and the constructor ignores settings.
 */
package io.siren.federate.connector.admin;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

public abstract class AbstractAdminHandler extends BaseRestHandler {

    public static final String ADMIN_PATH = "/_siren/connector/admin";

    public AbstractAdminHandler(final Settings settings) {
    }

}
