/*
 * Gives PlannerSession four heuristic planners, each a HepPlanner built from a fresh program at
 * call time: a logical one, a physical one, a minimal one that only runs join selection, and a
 * context planner that runs the final conversion rules. The logical program depends on the
 * inherited dataNodeOnly flag. The context planner carries a PipelineNodeSelector built from the
 * inherited esContext, so both planners reflect those values as they stand when created. The
 * minimal planner carries a new StatisticsReport as its context, where rules can unwrap it.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.cache.StatsCacheService;
import io.siren.federate.core.planner.resource.ResourceManagementBlackboard;
import io.siren.federate.core.planner.rule.AggregateMergeRule;
import io.siren.federate.core.planner.rule.AggregateRule;
import io.siren.federate.core.planner.rule.CorrelateRule;
import io.siren.federate.core.planner.rule.ExpandFilterRule;
import io.siren.federate.core.planner.rule.FilterJoinRule;
import io.siren.federate.core.planner.rule.FilterPushdownRule;
import io.siren.federate.core.planner.rule.FilterSortRule;
import io.siren.federate.core.planner.rule.IntersectRule;
import io.siren.federate.core.planner.rule.JoinCommuteRule;
import io.siren.federate.core.planner.rule.JoinSelectionRule;
import io.siren.federate.core.planner.rule.LimitRule;
import io.siren.federate.core.planner.rule.MinusRule;
import io.siren.federate.core.planner.rule.NullFilterRule;
import io.siren.federate.core.planner.rule.ProjectFilterRule;
import io.siren.federate.core.planner.rule.ProjectMergeRule;
import io.siren.federate.core.planner.rule.ProjectPushdownRule;
import io.siren.federate.core.planner.rule.PruneEmptyRule;
import io.siren.federate.core.planner.rule.ReduceExpressionsRule;
import io.siren.federate.core.planner.rule.RoutingJoinRule;
import io.siren.federate.core.planner.rule.SemiJoinRule;
import io.siren.federate.core.planner.rule.SortRule;
import io.siren.federate.core.planner.rule.UnionRule;
import io.siren.federate.core.planner.rule.ValuesRule;
import io.siren.federate.core.planner.rule.VirtualJoinProjectRule;
import io.siren.federate.core.planner.rule2.BroadcastLocalScanRule;
import io.siren.federate.core.planner.rule2.BroadcastVirtualScanRule;
import io.siren.federate.core.planner.rule2.DistributedJoinRule;
import io.siren.federate.core.planner.rule2.FieldProjectRule;
import io.siren.federate.core.planner.rule2.IndexLookupRule;
import io.siren.federate.core.planner.rule2.JoinPushdownRule;
import io.siren.federate.core.planner.rule2.SearchScanRule;
import io.siren.federate.core.planner.rule2.TableFunctionScanConverter;

import java.util.concurrent.ExecutorService;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;

/**
 * Planner session based on heuristic (Hep) planners.
 *
 */
public class HeuristicPlanner extends PlannerSession {

  public HeuristicPlanner(final PlannerContext plannerContext,
      final RequestContext requestContext,
      final StatsCacheService optimizerStatsCacheService,
      final ExecutorService executorService,
      final ResourceManagementBlackboard resourceManagementBlackboard) {
    // All arguments go to PlannerSession unchanged; this class adds no state.
    super(plannerContext, requestContext, optimizerStatsCacheService, executorService,
        resourceManagementBlackboard);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected RelOptPlanner newLogicalPlanner() {
    // The program is rebuilt on each call, so a change to dataNodeOnly affects the next logical
    // planner.
    final HepProgram program = buildLogicalProgram();
    return new HepPlanner(program, Contexts.EMPTY_CONTEXT);
  }

  /**
   * Creates the logical program. The null filter rule is only added for data-node-only
   * queries.
   *
   * @return logical program for planning.
   */
  private HepProgram buildLogicalProgram() {
    // HepPlanner runs these rule instructions in the order added, so each rule sees the plan as
    // left by the rules before it.
    HepProgramBuilder builder = HepProgram.builder()
        .addRuleInstance(ReduceExpressionsRule.INSTANCE)
        .addRuleInstance(ExpandFilterRule.INSTANCE)
        .addRuleInstance(VirtualJoinProjectRule.INSTANCE)
        .addRuleInstance(FilterSortRule.INSTANCE)
        .addRuleInstance(FilterJoinRule.INSTANCE)
        .addRuleInstance(PruneEmptyRule.INSTANCE);

    if (dataNodeOnly) {
      // Added last, the null filter rule runs after the pruning of empty inputs.
      builder.addRuleInstance(NullFilterRule.INSTANCE);
    }

    return builder.build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected org.apache.calcite.plan.RelOptPlanner newPhysicalPlanner() {
    final HepProgram program = buildPhysicalProgram();
    return new HepPlanner(program, Contexts.EMPTY_CONTEXT);
  }

  /**
   * Creates the physical program.
   *
   * @return physical program for planning.
   */

  private HepProgram buildPhysicalProgram() {
    // Order matters here too: the limit and sort rules run before filter pushdown and aggregation,
    // and the project pushdown and merge rules run last.
    HepProgramBuilder builder = HepProgram.builder()
        .addRuleInstance(ProjectFilterRule.INSTANCE)
        .addRuleInstance(LimitRule.INSTANCE)
        .addRuleInstance(SortRule.INSTANCE)
        .addRuleInstance(FilterPushdownRule.INSTANCE)
        .addRuleInstance(AggregateRule.INSTANCE)
        .addRuleInstance(JoinCommuteRule.INSTANCE)
        .addRuleInstance(IntersectRule.INSTANCE)
        .addRuleInstance(UnionRule.INSTANCE)
        .addRuleInstance(ValuesRule.INSTANCE)
        .addRuleInstance(MinusRule.INSTANCE)
        .addRuleInstance(SemiJoinRule.INSTANCE)
        .addRuleInstance(RoutingJoinRule.INSTANCE)
        .addRuleInstance(CorrelateRule.INSTANCE)
        .addRuleInstance(AggregateMergeRule.INSTANCE)
        .addRuleInstance(ProjectPushdownRule.INSTANCE)
        .addRuleInstance(ProjectMergeRule.INSTANCE);

    return builder.build();
  }

  @Override
  public RelOptPlanner newMinimalPlanner() {
    final HepProgram program = HepProgram.builder().addRuleInstance(JoinSelectionRule.INSTANCE)
        .build();
    // A new report per planner keeps statistics from one run out of another; Contexts.of exposes
    // it through the planner's context.
    StatisticsReport stats = new StatisticsReport();
    return new HepPlanner(program, Contexts.of(stats));
  }

  @Override
  protected RelOptPlanner newContextPlanner() {
    // Building the selector reads the pipeline number-of-nodes setting and throws
    // IllegalArgumentException when it exceeds the data node count, so creating this planner can
    // fail.
    return new HepPlanner(buildFinalProgram(),
        Contexts.of(new PipelineNodeSelector(esContext)));
  }

  protected HepProgram buildFinalProgram() {
    // The table function scan converter comes first, so the later lookup, broadcast, join and scan
    // rules see its output.
    return HepProgram.builder()
        .addRuleInstance(TableFunctionScanConverter.INSTANCE)
        .addRuleInstance(IndexLookupRule.INSTANCE)
        .addRuleInstance(BroadcastLocalScanRule.INSTANCE)
        .addRuleInstance(BroadcastVirtualScanRule.INSTANCE)
        .addRuleInstance(DistributedJoinRule.INSTANCE)
        .addRuleInstance(JoinPushdownRule.INSTANCE)
        .addRuleInstance(FieldProjectRule.INSTANCE)
        .addRuleInstance(SearchScanRule.INSTANCE)
        .build();
  }

}
