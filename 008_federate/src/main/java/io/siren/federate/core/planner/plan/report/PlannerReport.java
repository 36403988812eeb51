/*
 * Collects planner timings: stopwatches for parsing and stage tree creation, created on first
 * request, plus a SchemaReport for schema registration. toXContent writes a fragment, so the
 * caller must already have an object open: the stopwatches first, then a "schema_registration"
 * object holding the schema report's stopwatches.
 */
package io.siren.federate.core.planner.plan.report;

import io.siren.federate.core.util.Stopwatch;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerReport implements ToXContentFragment {
    private static final String PARSE_KEY = "parse";
    private static final String STAGE_TREE_CREATION_KEY = "stage_tree_creation";
    private static final String SCHEMA_REGISTRATION_KEY = "schema_registration";

    private final ReportRegistry<Stopwatch> reports = new ReportRegistry<>();
    private final SchemaReport schemaReport = new SchemaReport();

    /**
     * Repeated calls return the same Stopwatch for the key, so a start in one place and a stop in
     * another act on one timer.
     */
    public Stopwatch parseReport() {
        return this.reports.getOrCompute(PARSE_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch stageTreeReport() {
        return this.reports.getOrCompute(STAGE_TREE_CREATION_KEY, k -> new Stopwatch(k));
    }

    public SchemaReport getSchemaReport() {
        return schemaReport;
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        this.reports.toXContent(builder, params);
        builder.startObject(SCHEMA_REGISTRATION_KEY);
        this.getSchemaReport().toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
