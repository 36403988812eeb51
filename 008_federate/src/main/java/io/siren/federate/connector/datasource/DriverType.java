/*
 * Lists the JDBC driver kinds offered to clients, each with a display name, driver class,
 * connection URL template, default port, disclaimer text and ingestion flag. toXContent renders
 * one constant as an object keyed by its display name. allValues and fromName let callers
 * enumerate the constants or look one up.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public enum DriverType implements ToXContentObject {

    // https://calcite.apache.org/avatica/docs/client_reference.html
    AVATICA("Avatica", "org.apache.calcite.avatica.remote.Driver",
        "jdbc:avatica:remote:url:{{host}}:{{port}}/{{databasename}};serialization=json", 5432,
        "This is a sample connection string, see the <a target=\"_blank\" rel=\"noopener noreferrer\" href=\"https://calcite.apache.org/avatica/docs/client_reference.html\">Apache Calcite Avatica documentation</a> for further information.",
        true);

    private static final String DRIVER_CLASS_KEY = "driverClassName";
    private static final String DEFAULT_URL_KEY = "defaultURL";
    private static final String DEFAULT_PORT_KEY = "defaultPort";
    private static final String DISCLAIMER_KEY = "disclaimer";
    private static final String INGESTION_SUPPORTED_KEY = "ingestionSupported";

    private final String displayName;
    private final String driverClassName;
    private final String defaultUrl;
    private final int defaultPort;
    private final String disclaimer;
    private final boolean ingestionSupported;

    public static DriverType[] allValues() {
        // Returns a copy, so a caller changing the array cannot affect later calls.
        return DriverType.values().clone();
    }

    public static DriverType fromName(String name) {
        // Looks up by constant name such as "AVATICA", not by display name; an unknown name throws
        // IllegalArgumentException.
        return Enum.valueOf(DriverType.class, name);
    }

    DriverType(final String name, final String driverClassName, final String defaultURL, final int defaultPort,
               final String disclaimer, final boolean ingestionSupported) {
        this.displayName = name;
        this.driverClassName = driverClassName;
        this.defaultUrl = defaultURL;
        this.defaultPort = defaultPort;
        this.disclaimer = disclaimer;
        this.ingestionSupported = ingestionSupported;
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // Keys come from the constants above, nested under the display name, e.g. {"Avatica":
        // {"driverClassName": ..., "defaultPort": ...}}.
        builder.startObject(displayName).field(DRIVER_CLASS_KEY, driverClassName).field(DEFAULT_URL_KEY, defaultUrl)
            .field(DEFAULT_PORT_KEY, defaultPort).field(DISCLAIMER_KEY, disclaimer)
            .field(INGESTION_SUPPORTED_KEY, ingestionSupported).endObject();
        return builder;
    }
}
