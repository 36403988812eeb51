/*
 * Keeps named reports, creating each one on first lookup, and writes all of them into an XContent
 * object the caller has opened.
 */
package io.siren.federate.core.planner.aqp.report;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class ReportRegistry<T extends ToXContent> implements ToXContentFragment {

    private final Map<String, T> reports;

    public ReportRegistry() {
        reports = new ConcurrentHashMap<>();
    }

    protected T getOrCreate(String key, Function<String, T> mappingFunction) {
        // computeIfAbsent creates at most one report per key even with concurrent callers. The
        // function receives the key, so a constructor taking a String fits. A null key throws.
        return reports.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Reports are written in the map's iteration order, not in creation order.
        for (final var report : reports.values()) {
            report.toXContent(builder, params);
        }
        return builder;
    }
}
