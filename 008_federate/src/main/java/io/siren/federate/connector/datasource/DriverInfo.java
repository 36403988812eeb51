/*
 * Snapshot of a JDBC driver's class name, version numbers, compliance flag and toString text,
 * taken from a live Driver or read back from a stream. The stream constructor reads fields in the
 * exact order writeTo writes them, and toXContent renders one object named by the driver class.
 * Equality ignores the toString text.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.sql.Driver;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class DriverInfo implements Writeable, ToXContentObject {

    /**
     * Written first by writeTo; the stream constructor reads this slot but does not check its
     * value.
     */
    private static final int VERSION = 1;
    private static final String MAJOR_VERSION_KEY = "majorVersion";
    private static final String MINOR_VERSION_KEY = "minorVersion";
    private static final String JDBC_COMPLIANT_KEY = "jdbcCompliant";
    private static final String INFOS_KEY = "infos";

    private final String driverClass;
    private final int majorVersion;
    private final int minorVersion;
    private final boolean jdbcCompliant;
    private final String info;

    public DriverInfo(Driver driver) {
        driverClass = driver.getClass().getName();
        majorVersion = driver.getMajorVersion();
        minorVersion = driver.getMinorVersion();
        jdbcCompliant = driver.jdbcCompliant();
        // Free-form text from the driver's toString, kept for output only and left out of
        // equality.
        info = driver.toString();
    }

    public DriverInfo(final StreamInput in) throws IOException {
        // Skips the version int written by writeTo; its value does not change how the remaining
        // fields are read.
        in.readInt();
        driverClass = in.readString();
        majorVersion = in.readInt();
        minorVersion = in.readInt();
        jdbcCompliant = in.readBoolean();
        info = in.readString();
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        // The driver class name becomes the object key, with the four fields nested under the
        // constant key names, e.g. {"<driver class>": {"majorVersion": 4, "minorVersion": 2,
        // ...}}.
        builder.startObject(driverClass).field(MAJOR_VERSION_KEY, majorVersion).field(MINOR_VERSION_KEY, minorVersion)
            .field(JDBC_COMPLIANT_KEY, jdbcCompliant).field(INFOS_KEY, info).endObject();
        return builder;
    }

    @Override
    public int hashCode() {
        // Only the fields compared in equals take part in the hash.
        return Objects.hash(driverClass, majorVersion, minorVersion, jdbcCompliant);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DriverInfo))
            return false;
        var o = (DriverInfo) other;
        return (Objects.equals(driverClass, o.driverClass))
            && (majorVersion == o.majorVersion)
            && (minorVersion == o.minorVersion)
            && (jdbcCompliant == o.jdbcCompliant);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The field order here is the contract the stream constructor reads in; changing one side
        // requires changing the other.
        out.writeInt(VERSION);
        out.writeString(driverClass);
        out.writeInt(majorVersion);
        out.writeInt(minorVersion);
        out.writeBoolean(jdbcCompliant);
        out.writeString(info);
    }
}
