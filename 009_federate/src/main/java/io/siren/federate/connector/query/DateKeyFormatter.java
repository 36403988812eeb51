package io.siren.federate.connector.query;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Renders bucket keys, held as epoch milliseconds, as dates in a given time zone.
 */
public class DateKeyFormatter {

    private DateKeyFormatter() {
    }

    /**
     * Formats the instant at epochMillis with the formatter, in the given time zone id.
     */
    public static String format(long epochMillis, String timezone, DateTimeFormatter formatter) {
        return formatter.withZone(ZoneId.of(timezone)).format(Instant.ofEpochMilli(epochMillis));
    }
}
