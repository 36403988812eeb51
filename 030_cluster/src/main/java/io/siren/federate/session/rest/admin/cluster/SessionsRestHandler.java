/*
 * Gives both session endpoints a shared base path and lets them take request bodies as a content
 * stream.
 */
package io.siren.federate.session.rest.admin.cluster;

import org.elasticsearch.rest.BaseRestHandler;

public abstract class SessionsRestHandler extends BaseRestHandler {

    public static final String PATH = "/_siren/sessions";

    protected SessionsRestHandler() {}

    @Override
    public boolean supportsContentStream() {
        return true;
    }
}
