/*
 * Collects timings of the planning phase: a parse timer and a stage-tree-creation timer, each
 * created on first access, plus a SchemaReport of schema timers. toXContent writes the top-level
 * timers as fields of the caller's open object, then nests the schema timers under
 * "schema_registration". Timers that were never accessed do not appear.
 */
package io.siren.federate.core.planner.job.report;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A report of the timings of the planning phase.
 */
public class PlannerReport implements ToXContentFragment {

    /**
     * Each key also becomes the JSON object name, because StageTimer opens an object named with
     * the key it was created with.
     */
    private static final String PARSE_KEY = "parse";
    private static final String STAGE_TREE_CREATION_KEY = "stage_tree_creation";
    private static final String SCHEMA_REGISTRATION_KEY = "schema_registration";

    /** Registry of the StageTimer reports by name */
    private final ReportRegistry<StageTimer> stages;

    private final SchemaReport schema;

    public PlannerReport() {
        stages = new ReportRegistry<>();
        schema = new SchemaReport();
    }

    public StageTimer parse() {
        return stages.getOrCreate(PARSE_KEY, StageTimer::new);
    }

    public StageTimer stageTreeCreation() {
        return stages.getOrCreate(STAGE_TREE_CREATION_KEY, StageTimer::new);
    }

    public SchemaReport getSchema() {
        return schema;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        stages.toXContent(builder, params);
        // The schema timers are wrapped in their own object, while the stage timers above were
        // written unwrapped.
        builder.startObject(SCHEMA_REGISTRATION_KEY);
        getSchema().toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
