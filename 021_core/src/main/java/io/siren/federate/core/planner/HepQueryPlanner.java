/*
 * Supplies the four Hep rule programs that AbstractQueryPlanner runs in its passes: logical
 * rewriting, validation, join selection and conversion to physical nodes. Each factory builds a
 * new HepPlanner per call. The program instructions run in the order the rules are added, so
 * reordering a list changes which rule sees which plan shape. The planners differ only in their
 * context: the logical and validation planners get none, the selection planner gets a fresh
 * StatisticsContext, and the conversion planner gets a DataNodeSelector.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.aqp.scope.Blackboard;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.rule.DerivedJoinCheckRule;
import io.siren.federate.core.planner.rule.EmptyJoinPruningRule;
import io.siren.federate.core.planner.rule.ExplicitJoinAlgorithmRule;
import io.siren.federate.core.planner.rule.IdChildProjectionRule;
import io.siren.federate.core.planner.rule.IdOnRightRule;
import io.siren.federate.core.planner.rule.IdProjectionRule;
import io.siren.federate.core.planner.rule.IndexJoinOnLeftRule;
import io.siren.federate.core.planner.rule.IndexProjectionRule;
import io.siren.federate.core.planner.rule.JoinConditionVisitorRule;
import io.siren.federate.core.planner.rule.JoinDefaultRule;
import io.siren.federate.core.planner.rule.JoinFieldsCheckRule;
import io.siren.federate.core.planner.rule.JoinInAggregationRule;
import io.siren.federate.core.planner.rule.JoinSelectionRule;
import io.siren.federate.core.planner.rule.JoinValidationRule;
import io.siren.federate.core.planner.rule.LeftJoinCheckRule;
import io.siren.federate.core.planner.rule.LogicalJoinCheckRule;
import io.siren.federate.core.planner.rule.MultiJoinProjectionRule;
import io.siren.federate.core.planner.rule.NestedJoinQueryRule;
import io.siren.federate.core.planner.rule.ObjectJoinConditionRule;
import io.siren.federate.core.planner.rule.ObjectSortRule;
import io.siren.federate.core.planner.rule.ProjectJoinTransposeRule;
import io.siren.federate.core.planner.rule.ProjectTableFunctionScanRule;
import io.siren.federate.core.planner.rule.RoutingJoinValidationRule;
import io.siren.federate.core.planner.joinrules.BroadcastScanRule;
import io.siren.federate.core.planner.joinrules.DistributedJoinRule;
import io.siren.federate.core.planner.joinrules.JoinEncodingRule;
import io.siren.federate.core.planner.joinrules.ScanTaskConversionRule;
import io.siren.federate.core.planner.joinrules.SearchJoinPushRule;
import io.siren.federate.core.planner.joinrules.TableFunctionScanConverter;

import java.util.concurrent.ExecutorService;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.elasticsearch.tasks.TaskId;

public class HepQueryPlanner extends AbstractQueryPlanner {

  public HepQueryPlanner(TaskId plannerTaskId,
                         PlannerServices context,
                         RequestContext requestContext,
                         OptimizerStatsCache optimizerStatsCacheService,
                         ExecutorService executorService,
                         Blackboard resourceManagementBlackboard) {
    super(plannerTaskId, context, requestContext, optimizerStatsCacheService,
        executorService, resourceManagementBlackboard);
  }

  @Override
  protected RelOptPlanner createLogicalPlanner() {
    // With an empty context, the logical rules cannot unwrap any planner-side objects.
    return new HepPlanner(buildLogicalProgram(), Contexts.EMPTY_CONTEXT);
  }

  private HepProgram buildLogicalProgram() {
    HepProgramBuilder builder = HepProgram.builder()
        .addRuleInstance(ProjectTableFunctionScanRule.INSTANCE)
        .addRuleInstance(ProjectJoinTransposeRule.INSTANCE)
        .addRuleInstance(ExplicitJoinAlgorithmRule.INSTANCE)
        .addRuleInstance(EmptyJoinPruningRule.INSTANCE);
    // JoinDefaultRule is added only when the cluster has exactly one federate data node, as
    // computed in the base constructor.
    if (aggregationEnabled) {
      builder.addRuleInstance(JoinDefaultRule.INSTANCE);
    }
    return builder.build();
  }

  @Override
  protected RelOptPlanner createValidationPlanner() {
    return new HepPlanner(buildValidationProgram(), Contexts.EMPTY_CONTEXT);
  }

  private HepProgram buildValidationProgram() {
    // Validation rules run in the listed order, starting with nested-join and projection rules and
    // ending with IndexJoinOnLeftRule.
    HepProgramBuilder builder = HepProgram.builder()
        .addRuleInstance(NestedJoinQueryRule.INSTANCE)
        .addRuleInstance(IndexProjectionRule.INSTANCE)
        .addRuleInstance(MultiJoinProjectionRule.INSTANCE)
        .addRuleInstance(IdOnRightRule.INSTANCE)
        .addRuleInstance(IdChildProjectionRule.INSTANCE)
        .addRuleInstance(IdProjectionRule.INSTANCE)
        .addRuleInstance(LeftJoinCheckRule.INSTANCE)
        .addRuleInstance(JoinValidationRule.INSTANCE)
        .addRuleInstance(RoutingJoinValidationRule.INSTANCE)
        .addRuleInstance(JoinFieldsCheckRule.INSTANCE)
        .addRuleInstance(JoinConditionVisitorRule.INSTANCE)
        .addRuleInstance(LogicalJoinCheckRule.INSTANCE)
        .addRuleInstance(DerivedJoinCheckRule.INSTANCE)
        .addRuleInstance(ObjectSortRule.INSTANCE)
        .addRuleInstance(ObjectJoinConditionRule.INSTANCE)
        .addRuleInstance(JoinInAggregationRule.INSTANCE)
        .addRuleInstance(IndexJoinOnLeftRule.INSTANCE);
    return builder.build();
  }

  @Override
  public RelOptPlanner createSelectionPlanner() {
    // The selection program has a single rule, JoinSelectionRule.
    HepProgram program = HepProgram.builder()
        .addRuleInstance(JoinSelectionRule.INSTANCE)
        .build();
    // A new StatisticsContext is created for each planner; optimizeWithReport unwraps and resets
    // it, so each run reports only its own statistics, separate from the cluster's Volcano
    // context.
    return new HepPlanner(program, Contexts.of(new StatisticsContext()));
  }

  @Override
  protected RelOptPlanner createConversionPlanner() {
    // Conversion rules can unwrap the DataNodeSelector, which is built from the shared planner
    // services.
    return new HepPlanner(buildConversionProgram(), Contexts.of(new DataNodeSelector(context)));
  }

  /**
   * Protected and non-private, so subclasses can replace the conversion program. The
   * table-function scan converter runs first and the scan-task conversion last.
   */
  protected HepProgram buildConversionProgram() {
      HepProgramBuilder builder = HepProgram.builder()
        .addRuleInstance(TableFunctionScanConverter.INSTANCE)
        .addRuleInstance(JoinEncodingRule.INSTANCE)
        .addRuleInstance(BroadcastScanRule.INSTANCE)
        .addRuleInstance(DistributedJoinRule.INSTANCE)
        .addRuleInstance(SearchJoinPushRule.INSTANCE)
        .addRuleInstance(ScanTaskConversionRule.INSTANCE);
      return builder.build();

  }
}
