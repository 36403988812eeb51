/*
 * Static helpers that turn byte counts and millisecond spans into throughput and percentage
 * strings. They also write sizes and durations to XContent as a raw field plus a human-readable
 * twin.
 */
package io.siren.federate.core.task;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.XContentBuilder;

public class ReportFormatter {
    private ReportFormatter() {};

    /**
     * Example: 5242880 bytes over 2000 ms gives 2621.44 bytes/ms, then 2621440 bytes/s, formatted
     * as 2.50 MB/s.
     */
    public static String formatThroughput(long sizeInBytes, long timeInMillis) {
        double bytesPerMillis=((double) sizeInBytes)/timeInMillis;
        double bytesPerSecond=bytesPerMillis*1000d;
        // A zero duration makes the division infinite, or NaN when the size is zero too; both are
        // reported as 0.00 MB/s rather than failing.
        if (!Double.isFinite(bytesPerSecond)) {
            return "0.00 MB/s";
        } else {
            // 1048576 bytes per MB
            return String.format(Locale.US, "%.2f MB/s", bytesPerSecond / 1048576.0);
        }
    }

    public static String formatPercent(long dataInBytes, long dataOutBytes) {
        return String.format(
                "%.2f %%",
                100*Float.valueOf(dataOutBytes)/dataInBytes
        );
    }

    public static void writeTimeRange(XContentBuilder builder, String fieldName, String startFieldName, String stopFieldName, long startInMillis, long stopInMillis) throws IOException {
        // humanReadableField writes the raw value under the _in_millis name and, when the builder
        // is in human-readable mode, a formatted duration under fieldName; the duration is stop
        // minus start.
        builder.humanReadableField(fieldName + "_in_millis", fieldName, new TimeValue(stopInMillis - startInMillis));
        builder.field(startFieldName, startInMillis);
        builder.field(stopFieldName, stopInMillis);
    }

    public static void writeSize(XContentBuilder builder, String fieldName, long sizeInBytes) throws IOException {
        builder.humanReadableField(fieldName+"_in_bytes", fieldName, ByteSizeValue.ofBytes(sizeInBytes));
    }

    public static void writeTime(XContentBuilder builder, String fieldName, long timeInMillis) throws IOException {
        builder.humanReadableField(fieldName+"_in_millis", fieldName, new TimeValue(timeInMillis));
    }

}
