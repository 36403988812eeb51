/*
 * Keeps named reports in a concurrent map, creating each on its first request and writing all of
 * them as one XContent fragment in the map's iteration order, not creation order.
 */
package io.siren.federate.core.planner.plan.report;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class ReportRegistry<T extends ToXContent> implements ToXContentFragment {
    private final Map<String, T> reports = new ConcurrentHashMap<>();

    protected T getOrCompute(final String key, final Function<String, T> mappingFunction) {
        // computeIfAbsent runs the factory at most once per key even when threads race, so every
        // caller of a key shares one instance.
        return this.reports.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        for (final ToXContent report : this.reports.values()) {
            report.toXContent(builder, params);
        }
        return builder;
    }

}
