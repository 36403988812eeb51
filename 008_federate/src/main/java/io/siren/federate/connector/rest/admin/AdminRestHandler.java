/*
 * Abstract base type that holds the shared path prefix for connector admin REST endpoints.
 */
package io.siren.federate.connector.rest.admin;

import org.elasticsearch.rest.BaseRestHandler;

public abstract class AdminRestHandler extends BaseRestHandler {
    public static final String ADMIN_ENDPOINT = "/_siren/connector/admin";
}
