/*
 * Collects counters, and in debug mode per-plan details, for one query optimization, and writes
 * them as XContent. Three pairs of atomic counters count the calls and add up the time of value,
 * sample and hit lookups, so several threads can record at once. In debug mode a concurrent map
 * also keeps, for each plan string, its cost, cardinalities and whether it was chosen. toXContent
 * writes the counters and, only in debug mode, the per-plan array; toString wraps that as pretty
 * JSON.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.task.ReportFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Query optimizer statistics collection.
 * 
 */
public class OptimizerStats implements ToXContentFragment {
    /**
     * Totals are sums of the took values passed in, in whatever unit callers use, and are written
     * through ReportFormatter.
     */
    private final AtomicLong valueTook = new AtomicLong();
    private final AtomicInteger valueCalls = new AtomicInteger();

    private final AtomicLong sampleTook = new AtomicLong();
    private final AtomicInteger sampleCalls = new AtomicInteger();

    private final AtomicLong hitTook = new AtomicLong();
    private final AtomicInteger hitCalls = new AtomicInteger();
    private final boolean debug;

    private final Map<String, Map<String, String>> costs;

    public static final String AVERAGE_VALUES = "average_values";
    public static final String SAMPLE = "sample";
    public static final String TOTAL_HITS = "total_hits";
    public static final String COSTS = "costs";
    public static final String COST = "cost";
    public static final String REL = "rel";
    public static final String BEST = "best";
    public static final String CARDINALITY_LEFT = "cardinality_left";
    public static final String CARDINALITY_RIGHT = "cardinality_right";
    public static final String TOOK = "took";
    public static final String CALLS = "calls";

    public OptimizerStats(boolean debug) {
        this.debug = debug;
        // Outside debug mode the map is the immutable empty map, and record never writes to it.
        this.costs = debug ? new ConcurrentHashMap<>() : Collections.emptyMap();
    }

    public int getValueCalls() {
        return valueCalls.get();
    }

    public int getSampleCalls() {
        return sampleCalls.get();
    }

    public int getHitCalls() {
        return hitCalls.get();
    }

    public void recordValue(long took) {
        // The count and the total are updated separately, so a reader may see one change before
        // the other.
        valueCalls.incrementAndGet();
        valueTook.addAndGet(took);
    }

    public void recordSample(long took) {
        sampleCalls.incrementAndGet();
        sampleTook.addAndGet(took);
    }

    public void recordHit(long took) {
        hitCalls.incrementAndGet();
        hitTook.addAndGet(took);
    }

    /**
     * Suppliers put off building the plan and cost strings; outside debug mode they are never
     * called.
     */
    public void recordCost(Supplier<String> rel, Supplier<String> cost) {
        record(rel, COST, cost);
    }

    public void recordBest(Supplier<String> rel) {
        record(rel, BEST, () -> "true");
    }

    public void recordCardinalityLeft(Supplier<String> rel, Supplier<String> value) {
        record(rel, CARDINALITY_LEFT, value);
    }

    public void recordCardinalityRight(Supplier<String> rel, Supplier<String> value) {
        record(rel, CARDINALITY_RIGHT, value);
    }

    private void record(Supplier<String> rel, String key, Supplier<String> value) {
        if (debug) {
            // Keyed by the plan's text, so two plans that print the same share one entry, and a
            // later value under the same key replaces the earlier one. Example: recordCost(p, c1)
            // then recordBest(p) leave p mapped to {cost: c1, best: true}.
            costs.computeIfAbsent(rel.get(), s -> new ConcurrentHashMap<>()).put(key, value.get());
        }
    }

    private void writeCounter(XContentBuilder builder, String fieldName, long took, int times) throws IOException {
        // Writes an object such as sample: {calls: 3, took: …}.
        builder.startObject(fieldName);
        builder.field(CALLS, times);
        ReportFormatter.writeTime(builder, TOOK, took);
        builder.endObject();
    }

    private void writeCosts(XContentBuilder builder) throws IOException {
        builder.startArray(COSTS);
        // Each plan becomes one object with rel set to the plan string and one field per recorded
        // key; the order follows the concurrent map and is not fixed.
        for (Map.Entry<String, Map<String, String>> cost : costs.entrySet()) {
            builder.startObject();
            builder.field(REL, cost.getKey());
            for (Map.Entry<String, String> value : cost.getValue().entrySet()) {
                builder.field(value.getKey(), value.getValue());
            }
            builder.endObject();
        }
        builder.endArray();
    }

    @VisibleForTesting
    public Map<String, Map<String, String>> getCosts() {
        // Returns the live map, not a copy.
        return costs;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Writes fields into an object the caller has already opened; toString opens and closes it
        // itself.
        writeCounter(builder, SAMPLE, sampleTook.get(), sampleCalls.get());
        writeCounter(builder, AVERAGE_VALUES, valueTook.get(), valueCalls.get());
        writeCounter(builder, TOTAL_HITS, hitTook.get(), hitCalls.get());
        if (debug) {
            writeCosts(builder);
        }
        return builder;
    }

    @Override
    public String toString() {
        try (OutputStream out = new ByteArrayOutputStream()) {
            XContentBuilder json = XContentFactory.jsonBuilder(out).prettyPrint();
            json.startObject();
            toXContent(json, ToXContent.EMPTY_PARAMS);
            json.endObject();
            json.flush();
            json.close();

            return out.toString();
        } catch (IOException e) {
            // A write failure yields an empty string instead of an exception.
            return "";
        }
    }
}
