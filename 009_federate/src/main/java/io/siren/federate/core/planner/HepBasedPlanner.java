/*
 * Supplies the three planners that AbstractPlanner runs: a Hep program of logical rewrite rules, a
 * selection step that either adds join rules to the cluster's Volcano planner or runs a one-rule
 * Hep program, and a Hep program of conversion rules toward the physical plan. Flags captured by
 * the base constructor decide which rules are used.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.rule2.DataNodeScanRule;
import io.siren.federate.core.planner.rule2.DistributedJoinRule;
import io.siren.federate.core.planner.rule2.NonIndexScanRule;
import io.siren.federate.core.planner.rule2.ProjectedJoinBroadcastRule;
import io.siren.federate.core.planner.rules.conversion.SearchJoinRule;
import io.siren.federate.core.planner.rule2.SearchTaskRule;
import io.siren.federate.core.planner.rule2.TableFunctionScanConverter;
import io.siren.federate.core.planner.rule.DefaultJoinRule;
import io.siren.federate.core.planner.rule.EmptyJoinRule;
import io.siren.federate.core.planner.rule.JoinAlgorithmRule;
import io.siren.federate.core.planner.rules.logical.JoinSourceRule;
import io.siren.federate.core.planner.rule.LogicalJoinToJoinRule;
import io.siren.federate.core.planner.rule.ProjectOverJoinRule;
import io.siren.federate.core.planner.rules.logical.ProjectScanRule;
import io.siren.federate.core.planner.rule.TableScanMergeRule;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.volcano.VolcanoPlanner;

/**
 * Builder and optimizer using {@link org.apache.calcite.plan.hep.HepPlanner}.
 * The Hep planner is basically a rule-driven query optimizer.
 */
public class HepBasedPlanner extends AbstractPlanner {

  public HepBasedPlanner(EsServices context, String jobId,
      OptimizerStatsCacheService optimizerStatsCacheService) {
    // No task timeout is passed on to the stats implementor.
    super(context, jobId, null, optimizerStatsCacheService);
  }

  public HepBasedPlanner(EsServices context, String jobId, Long taskTimeout,
      OptimizerStatsCacheService optimizerStatsCacheService) {
    super(context, jobId, taskTimeout, optimizerStatsCacheService);
  }

  @Override
  protected RelOptPlanner createLogicalPlanner() {
    // The context only carries the merge-join flag, so logical rules can unwrap it as a Boolean; a
    // new planner is built on each call.
    return new HepPlanner(createLogicalProgram(), Contexts.of(mergeJoinDisabled));
  }

  private HepProgram createLogicalProgram() {
    // Each addRuleInstance becomes its own Hep step, and the steps run one after another in the
    // listed order.
    HepProgramBuilder builder = HepProgram.builder()
            .addRuleInstance(ProjectScanRule.INSTANCE)
            .addRuleInstance(JoinAlgorithmRule.INSTANCE)
            .addRuleInstance(ProjectOverJoinRule.INSTANCE)
            .addRuleInstance(TableScanMergeRule.INSTANCE)
            .addRuleInstance(EmptyJoinRule.INSTANCE);
    // DefaultJoinRule is added only when the cluster had exactly one data node when this planner
    // was built.
    if (singleDataNode) {
      builder.addRuleInstance(DefaultJoinRule.INSTANCE);
    }
    return builder.build();
  }

  @Override
  protected RelOptPlanner createSelectionPlanner() {
    if (volcanoEnabledFlag) {
      // This is the Volcano planner the cluster keeps across calls, so the rules added here stay
      // registered for later selection runs on this instance.
      VolcanoPlanner planner = getVolcanoPlanner();
      planner.addRule(LogicalJoinToJoinRule.INSTANCE);
      planner.addRule(JoinSourceRule.INSTANCE);
      return planner;
    }

    // Without Volcano a one-rule Hep program converts the joins; its context holds a fresh
    // TimingStats so optimizeVolcano can unwrap and reset it the same way.
    final HepProgram program = HepProgram.builder()
        .addRuleInstance(LogicalJoinToJoinRule.INSTANCE)
        .build();
    return new HepPlanner(program, Contexts.of(new TimingStats()));
  }

  @Override
  protected RelOptPlanner createConversionPlanner() {
    return new HepPlanner(createConversionProgram());
  }

  /**
   * Protected so subclasses can change the conversion rules; the rules run in this order, from
   * table function scans through to search joins.
   */
  protected HepProgram createConversionProgram() {
    return HepProgram.builder()
            .addRuleInstance(TableFunctionScanConverter.INSTANCE)
            .addRuleInstance(NonIndexScanRule.INSTANCE)
            .addRuleInstance(DataNodeScanRule.INSTANCE)
            .addRuleInstance(DistributedJoinRule.INSTANCE)
            .addRuleInstance(ProjectedJoinBroadcastRule.INSTANCE)
            .addRuleInstance(SearchTaskRule.INSTANCE)
            .addRuleInstance(SearchJoinRule.INSTANCE)
            .build();
  }


}
