package io.siren.federate.core.task.leaf;

import io.siren.federate.core.planner.physical.ProjectedField;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.exec.join.LeafTapContext;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.search.ShardTask;
import io.siren.federate.core.task.collect.DocSet;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.search.internal.SearchContext;

/**
 * Runs one segment through a join pipeline. It builds a tap schema from the projected fields and
 * the collected docs, wraps both in a LeafTapContext, then builds and runs the tap, bracketed by
 * the report's tap timing.
 */
public class LeafTapRunner implements LeafRunner {
    private final SearchContext searchContext;
    private final ShardTask.Report report;
    private final ProjectedField[] projectedFields;
    private final LeafReaderContext leafContext;
    private final JoinPipelineFactory.JoinStrategy pipeline;

    public LeafTapRunner(
            LeafReaderContext leafReaderContext,
            JoinPipelineFactory.JoinStrategy pipeline,
            SearchContext searchContext,
            ShardTask.Report report,
            ProjectedField[] projectedFields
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
        // The schema gets the same collector and leaf context that go into the LeafTapContext
        // below.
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
