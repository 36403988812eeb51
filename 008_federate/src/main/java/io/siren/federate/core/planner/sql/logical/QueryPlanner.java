/*
 * Turns a parsed query into a stage tree that is ready to run. plan builds a plan tree from the
 * parser node, then rewrites it with the logical rule set and then the optimization rule set. It
 * dispatches the optimized plan through the job's client adapter. Once that future completes, it
 * converts the same plan into a StageNode on the planner thread pool.
 */
package io.siren.federate.core.planner.sql.logical;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.query.JobContext;
import io.siren.federate.core.planner.query.logical.ClientAdapter;
import io.siren.federate.core.planner.join.ParserNode;
import io.siren.federate.core.planner.rule.AggregationJoinRule;
import io.siren.federate.core.planner.rule.BroadcastJoinRule;
import io.siren.federate.core.planner.rule.BroadcastJoinRule2;
import io.siren.federate.core.planner.rule.HashJoinFallbackRule;
import io.siren.federate.core.planner.rule.HashJoinRule;
import io.siren.federate.core.planner.rule.IdJoinKeyRule;
import io.siren.federate.core.planner.rule.IdProjectionRule;
import io.siren.federate.core.planner.rule.IndexJoinRule;
import io.siren.federate.core.planner.rule.JoinKeyTypeRule;
import io.siren.federate.core.planner.rule.PaginationProjectRule;
import io.siren.federate.core.planner.rule.PaginationVirtualIndexRule;
import io.siren.federate.core.planner.rule.ParentChildQueryRule;
import io.siren.federate.core.planner.rule.ProjectJoinRule;
import io.siren.federate.core.planner.rule.ProjectTableFunctionScanRule;
import io.siren.federate.core.planner.rule.RoutingJoinRule;
import io.siren.federate.core.planner.rule.RuleApplier;
import io.siren.federate.core.planner.rule.ScanExchangeFlattenRule;
import io.siren.federate.core.planner.rel.RelPlanBuilder;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchSchema;
import io.siren.federate.core.planner.stage.StageNode;
import io.siren.federate.core.planner.stage.StageTreeBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class QueryPlanner {

    /**
     * Rules that rewrite the built plan in the logical phase; the applier returns the rewritten
     * root.
     */
    private final RuleApplier logicalRules = new RuleApplier(
            new ProjectTableFunctionScanRule(),
            new ProjectJoinRule(),
            new HashJoinFallbackRule(),
            new BroadcastJoinRule2(),
            new ScanExchangeFlattenRule()
    );
    /**
     * Rules for the optimization phase, applied to the root that the logical phase returns.
     */
    private final RuleApplier optimizationRules = new RuleApplier(
            new BroadcastJoinRule(),
            new IndexJoinRule(),
            new HashJoinRule(),
            new RoutingJoinRule(),
            new PaginationProjectRule(),
            new PaginationVirtualIndexRule(),
            new ParentChildQueryRule(),
            new IdProjectionRule(),
            new IdJoinKeyRule(),
            new JoinKeyTypeRule(),
            new AggregationJoinRule()
    );

    private final PlanBuilder relBuilder;
    private final ClientAdapter jobDispatcher;
    private final ExecutorService plannerExecutor;
    /**
     * A single stage tree builder serves every call of plan.
     */
    private final StageTreeBuilder resultConverter = new StageTreeBuilder();

    public QueryPlanner(PlannerContext esContext, JobContext jobContext, ElasticsearchSchema[] schemas, RelPlanBuilder relBuilder) {
        this.relBuilder = new PlanBuilder(schemas, relBuilder, esContext);
        // The conversion step runs on the federate.planner executor, not on the thread that
        // completes the dispatch.
        this.plannerExecutor = esContext.getThreadPool().executor("federate.planner");
        this.jobDispatcher = jobContext.getClientAdapter();
    }

    public CompletableFuture<StageNode> plan(ParserNode parserNode) {
        PlanNode relNode = relBuilder.build(parserNode);

        // logical phase
        relNode = logicalRules.applyRules(relNode);
        optimizationRules.applyRules(relNode);

        // optimization phase
        final PlanNode optimizedNode = optimizationRules.applyRules(relNode);
        // The stage tree is built only after dispatch completes; if dispatch fails, the returned
        // future fails and no stage tree is built.
        return jobDispatcher.dispatch(optimizedNode)
                .thenApplyAsync(aVoid -> resultConverter.build(optimizedNode), plannerExecutor);
    }
}
