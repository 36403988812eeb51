package io.siren.federate.core.task.search;

import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.task.ShardTaskContext;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.collect.CollectingTap;
import io.siren.federate.core.task.collect.CollectorSource;
import io.siren.federate.core.task.collect.DocSet;
import io.siren.federate.core.task.collect.ScoreCollectingTap;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.leaf.LeafTapRunner;
import io.siren.federate.core.task.stats.TaskStats;

import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;

/**
 * Searches a shard and sends the projected values of the matching documents through the join
 * pipeline of the algorithm of the task: segment after segment, the matching documents are
 * collected, with their score when a field asks for it, and fed to the tap of the segment.
 */
public class SearchTask extends ShardTask {

    private JoinPipelineFactory.JoinStrategy strategy;

    public SearchTask(String jobId) {
        super(jobId);
    }

    @Override
    public void open(ShardTaskContext services) {
        super.open(services);
        TaskContext taskContext = new TaskContext(getJobId(), services.clusterService.localNode().getId(), getDataOutput(), getCancellationToken());
        strategy = JoinPipelineFactory.createPipelineFactory(services, taskContext, getResultBuilder(), getTaskSettings(),
                getBufferAllocatorService().getAllocator());
    }

    /**
     * The sink is closed once the task has completed, since closing it drops the uploads not yet
     * started.
     */
    @Override
    public void close() {
        try {
            if (strategy != null) {
                strategy.getSink().close();
            }
        } finally {
            super.close();
        }
    }

    @Override
    protected ExecutionWorker createWorker() {
        return new ExecutionWorker<Report>(getShardReport(), getExecutor()) {

            @Override
            protected void prepare() {
            }

            @Override
            protected void run() {
                TaskStats.PipelineStats stats = report.getStats();
                try {
                    IndexSearcher searcher = searchContext.searcher();
                    boolean needsScores = Arrays.stream(fields).map(ProjectField::getOriginalName).anyMatch("_score"::equals);
                    Weight weight = searcher.createWeight(searcher.rewrite(searchContext.query()),
                            needsScores ? ScoreMode.COMPLETE : ScoreMode.COMPLETE_NO_SCORES, 1f);
                    CollectorSource collector = needsScores
                            ? new ScoreCollectingTap(weight, stats, getBufferAllocatorService())
                            : new CollectingTap(weight, stats);
                    stats.markStart();
                    for (LeafReaderContext leaf : searcher.getIndexReader().leaves()) {
                        if (getCancellationToken().checkCancelled()) {
                            // the time limit is reached: the output is partial
                            report.setTimedOut(true);
                            break;
                        }
                        DocSet docs = collector.collectLeaf(leaf);
                        try {
                            if (docs.size() > 0) {
                                new LeafTapRunner(leaf, strategy, searchContext, stats, fields).run(docs);
                            }
                        } finally {
                            docs.close();
                        }
                    }
                    // sends what the pipelines left in the buffers of the sink
                    strategy.getSink().flush();
                    stats.markStop();
                } catch (Throwable t) {
                    throw new TaskException(getJobId(), getType(), "Could not search shard " + shardId, t);
                }
            }
        };
    }
}
