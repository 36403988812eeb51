/*
 * Collects planner timings: parse and stage tree creation times in a registry, plus a separate
 * schema registration report. Each timer is created the first time it is asked for, so only phases
 * that requested a timer appear in the output.
 */
package io.siren.federate.core.planner.aqp.report;

import io.siren.federate.core.support.TimeReport;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerReport implements ToXContentFragment {
    private static final String PARSE = "parse";
    private static final String STAGE_TREE_CREATION = "stage_tree_creation";
    private static final String SCHEMA_REGISTRATION = "schema_registration";

    private final ReportRegistry<TimeReport> stageReports;
    private final SchemaReport schemaReports;

    public PlannerReport() {
        this.stageReports = new ReportRegistry<>();
        this.schemaReports = new SchemaReport();
    }

    public TimeReport getParseReport() {
        return stageReports.getOrCreate(PARSE, TimeReport::new);
    }

    public TimeReport getStageTreeCreationReport() {
        return stageReports.getOrCreate(STAGE_TREE_CREATION, TimeReport::new);
    }

    public SchemaReport getSchemaReport() {
        return schemaReports;
    }

    /**
     * Written as a fragment, so the caller must already have an object open. The stage timers go
     * in first, then a schema_registration object wrapping the schema timers.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        stageReports.toXContent(builder, params);
        builder.startObject(SCHEMA_REGISTRATION);
        getSchemaReport().toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
