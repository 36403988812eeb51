/*
 * Runs a tap pipeline over a single Lucene index segment. The constructor fixes the segment, the
 * pipeline factory, the search context, the report and the projected fields. Each collect call
 * builds a schema and a fresh tap against the leaf collector it is given, then executes the tap
 * between the report's start and finish calls.
 */
package io.siren.federate.core.task.tap.collect;

import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.task.pipeline.Tap;
import io.siren.federate.core.task.pipeline.TapPipeline;
import io.siren.federate.core.task.pipeline.leaf.LeafTapContext;
import io.siren.federate.core.task.pipeline.leaf.schema.TapSchema;
import io.siren.federate.core.task.search.TaskReports;
import io.siren.federate.core.task.tap.leaf.LeafCollector2;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.search.internal.SearchContext;

public class TapCollector implements TapTask {

    private final LeafReaderContext leafContext;
    private final TapPipeline.TapPipelineFactory pipeline;
    private final SearchContext searchContext;
    private final TaskReports.Report report;
    /**
     * Fields the schema is built from on each collect call.
     */
    private final PhysicalField[] projectedFields;

    public TapCollector(LeafReaderContext leafReaderContext,
                        TapPipeline.TapPipelineFactory pipeline,
                        SearchContext searchContext,
                        TaskReports.Report report,
                        PhysicalField[] projectedFields) {
        this.projectedFields = projectedFields;
        this.leafContext = leafReaderContext;
        this.pipeline = pipeline;
        this.searchContext = searchContext;
        this.report = report;
    }

    @Override
    public void collect(LeafCollector2 leafCollector) throws IOException {

        report.start();

        // The schema is built per call because it depends on the leaf collector passed in, not
        // only on the stored fields.
        TapSchema tapSchema = TapSchema.create(this.projectedFields, this.searchContext, leafCollector, leafContext);

        // The factory receives the same report, so the tap and this method record into one report.
        Tap tap = this.pipeline.create(new LeafTapContext(leafContext, leafCollector, tapSchema), report);
        tap.execute();

        report.finish();
    }
}
