package io.siren.federate.connector.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the value of an HTTP Basic Authorization header.
 */
public final class BasicAuth {

    private BasicAuth() {
    }

    /**
     * "Basic " followed by the Base64 encoding of "username:password" in UTF-8.
     */
    public static String encode(final String username, final String password) {
        final String credentials = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
