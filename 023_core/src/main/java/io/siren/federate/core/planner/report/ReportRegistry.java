package io.siren.federate.core.planner.report;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Registry of planning reports, keyed by name and rendered as an XContent fragment.
 *
 * @param <T> the report type
 */
public class ReportRegistry<T extends ToXContent> implements ToXContentFragment {

  private final Map<String, T> reports = new ConcurrentHashMap<>();

  /**
   * ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per key, so
   * concurrent callers share one report per key.
   */
  protected T getOrCreate(String key, Function<String, T> mappingFunction) {
    return reports.computeIfAbsent(key, mappingFunction);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
    // Reports are written one after another into the caller's object, in the map's iteration
    // order, which is not fixed.
    for (ToXContent report : reports.values()) {
      report.toXContent(builder, params);
    }
    return builder;
  }
}
