/*
 * Supplies the three planners BasePlanner runs: a rule program for logical rewrites, a join
 * selection planner and a rule program that converts to physical nodes. The logical and conversion
 * phases get a new HepPlanner per call, while the selection phase either reuses the cluster's
 * single VolcanoPlanner or builds a HepPlanner with only broadcast joins. Which selection path
 * runs depends on the volcano setting, and one logical rule depends on the data-node count, both
 * read when BasePlanner was constructed.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.rules.join.BroadcastJoinRule;
import io.siren.federate.core.planner.rules.join.EmptyJoinPruneRule;
import io.siren.federate.core.planner.rules.join.HashJoinRule;
import io.siren.federate.core.planner.rules.join.JoinAlgorithmRule;
import io.siren.federate.core.planner.rules.join.ProjectJoinPushdownRule;
import io.siren.federate.core.planner.rules.join.ProjectOverScanTransposeRule;
import io.siren.federate.core.planner.rules.join.RedundantDatasourceJoinRule;
import io.siren.federate.core.planner.rules.join.UnspecifiedJoinRule;
import io.siren.federate.core.planner.rules.DataScanRule;
import io.siren.federate.core.planner.rules.DistributedJoinRule;
import io.siren.federate.core.planner.rules.JoinBroadcastRule;
import io.siren.federate.core.planner.rules.LocalSearchRule;
import io.siren.federate.core.planner.rules.RemoteScanRule;
import io.siren.federate.core.planner.rules.SearchTaskRule;
import io.siren.federate.core.planner.rules.TableFunctionRule;

import java.util.concurrent.ExecutorService;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.volcano.VolcanoPlanner;

/**
 * A default planner with hep programs for the logical and conversion phases and,
 * when enabled, the volcano planner for the join selection.
 */
public class DefaultPlanner extends BasePlanner {

    public DefaultPlanner(PlannerContext context, String jobId, OptimizerCacheService optimizerStatsCacheService, ExecutorService executorService) {
        // Passes a null task timeout, leaving ElasticsearchImplementor to handle the absence of a
        // timeout.
        super(context, jobId, null, optimizerStatsCacheService, executorService);
    }

    public DefaultPlanner(PlannerContext context, String jobId, Long taskTimeout, OptimizerCacheService optimizerStatsCacheService, ExecutorService executorService) {
        super(context, jobId, taskTimeout, optimizerStatsCacheService, executorService);
    }

    @Override
    protected RelOptPlanner createLogicalPlanner() {
        return new HepPlanner(buildLogicalProgram(), Contexts.EMPTY_CONTEXT);
    }

    /**
     * A HepProgram applies its rule instances in the listed order, so the projection transpose
     * runs before join algorithm choice and pruning.
     */
    private HepProgram buildLogicalProgram() {
        HepProgramBuilder builder = HepProgram.builder()
            .addRuleInstance(ProjectOverScanTransposeRule.INSTANCE)
            .addRuleInstance(JoinAlgorithmRule.INSTANCE)
            .addRuleInstance(ProjectJoinPushdownRule.INSTANCE)
            .addRuleInstance(RedundantDatasourceJoinRule.INSTANCE)
            .addRuleInstance(EmptyJoinPruneRule.INSTANCE);
        // UnspecifiedJoinRule is added only when the cluster had exactly one data node at
        // construction; with two or more it never runs.
        if(singleDataNode){
            builder.addRuleInstance(UnspecifiedJoinRule.INSTANCE);
        }
        return builder.build();
    }

    @Override
    public RelOptPlanner createSelectionPlanner() {
        if(volcanoEnabled){
            // Uses the cluster's own planner, whose context holds the TookStats that
            // optimizeVolcano resets; broadcast and hash joins then compete on cost.
            VolcanoPlanner planner = getVolcanoPlanner();
            planner.addRule(BroadcastJoinRule.INSTANCE);
            planner.addRule(HashJoinRule.INSTANCE);
            return planner;
        } else {
            HepProgram program = HepProgram.builder()
                .addRuleInstance(BroadcastJoinRule.INSTANCE)
                .build();
            // A fresh TookStats in the context lets optimizeVolcano unwrap, reset and report stats
            // on this path too.
            return new HepPlanner(program, Contexts.of(new TookStats()));
        }
    }

    @Override
    protected RelOptPlanner createConversionPlanner() {
        // Conversion rules can unwrap TargetNodes from the planner context, built from the same
        // PlannerContext.
        return new HepPlanner(buildConversionProgram(), Contexts.of(new TargetNodes(context)));
    }

    /**
     * Protected so subclasses can replace the conversion rule set while keeping the other phases.
     */
    protected HepProgram buildConversionProgram() {
        return HepProgram.builder()
            .addRuleInstance(TableFunctionRule.INSTANCE)
            .addRuleInstance(RemoteScanRule.INSTANCE)
            .addRuleInstance(DataScanRule.INSTANCE)
            .addRuleInstance(DistributedJoinRule.INSTANCE)
            .addRuleInstance(JoinBroadcastRule.INSTANCE)
            .addRuleInstance(SearchTaskRule.INSTANCE)
            .addRuleInstance(LocalSearchRule.INSTANCE)
            .build();
    }
}
