/*
 * Keeps named reports in a HashMap and creates each one on its first lookup by passing its key to
 * a factory. toXContent writes each report in turn without a wrapping object, so the output order
 * follows HashMap iteration rather than creation order.
 */
package io.siren.federate.core.planner.job.report;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class ReportRegistry<T extends ToXContent> implements ToXContentFragment {

    protected final Map<String, T> reports;

    public ReportRegistry() {
        reports = new HashMap<>();
    }

    /**
     * Repeated calls with one key return the same instance. The factory receives the key, which
     * StageTimer::new uses as the timer's name.
     */
    protected T getOrCreate(String key, Function<String, T> mappingFunction) {
        return reports.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        for (ToXContent report : reports.values()) {
            report.toXContent(builder, params);
        }
        return builder;
    }
}
