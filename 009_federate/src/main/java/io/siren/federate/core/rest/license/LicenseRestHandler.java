/*
 * Shared base for the license REST handlers. It fixes the common path and derives each handler's
 * name from its class.
 */
package io.siren.federate.core.rest.license;

import java.util.Locale;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;

public abstract class LicenseRestHandler extends BaseRestHandler {

    public static final String LICENSE_PATH = "/_siren/license";

    protected LicenseRestHandler(Settings settings) {
    }

    @Override
    public String getName() {
        // For example, GetLicenseRestHandler becomes "siren_getlicenseresthandler". Locale.ROOT
        // keeps the lowercasing independent of the default locale.
        return "siren_" + getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

}
