/*
 * Builds the log message for an invalid license from the names of the limits that are exceeded.
 */
package io.siren.federate.core.license;

import java.util.List;

/**
 * Formats the warning logged for an invalid license.
 */
public final class LicenseWarningFormatter {

    private LicenseWarningFormatter() {
    }

    public static String format(List<String> invalidParameters) {
        // For ["nodes", "shards"] the message ends with "for nodes, shards".
        return "Invalid license: the current cluster is out of the limits of the installed license for "
            + String.join(", ", invalidParameters);
    }
}
