/*
 * Runs the join pipeline for one index segment over a document set already collected for it. It
 * derives a tap schema from the projected fields, search context, doc set and segment. It then
 * asks the join strategy to build a pipeline from a context holding those, and runs the returned
 * tap, timing it on the shared pipeline stats.
 */
package io.siren.federate.core.task.leaf;

import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.exec.join.LeafTapContext;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.stats.TaskStats;
import io.siren.federate.core.task.collect.DocSet;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.search.internal.SearchContext;

public class LeafTapRunner implements LeafRunner {
    private final SearchContext searchContext;
    private final TaskStats.PipelineStats report;
    private final ProjectField[] projectedFields;
    private final LeafReaderContext leafContext;
    private final JoinPipelineFactory.JoinStrategy pipeline;

    public LeafTapRunner(
            LeafReaderContext leafReaderContext,
            JoinPipelineFactory.JoinStrategy pipeline,
            SearchContext searchContext,
            TaskStats.PipelineStats report,
            ProjectField[] projectedFields
    ) {
        this.projectedFields = projectedFields;
        this.leafContext = leafReaderContext;
        this.pipeline = pipeline;
        this.searchContext = searchContext;
        this.report = report;
    }

    @Override
    public void run(DocSet leafCollector) throws IOException {
        report.startTap();
        // The same doc set feeds both the schema and the tap context; this runner neither copies
        // nor closes it, so the caller keeps ownership.
        var tapSchema = TapSchema.create(
                projectedFields,
                searchContext,
                leafCollector,
                leafContext
        );
        var tap = pipeline.buildPipeline(
                new LeafTapContext(
                        leafContext,
                        leafCollector,
                        tapSchema
                ),
                report
        );
        tap.run();
        report.stopTap();
    }
}
