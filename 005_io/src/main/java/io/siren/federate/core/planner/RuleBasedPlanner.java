/*
 * Supplies the four stage planners FederatePlanner runs, each a Calcite HepPlanner with a fixed
 * rule program built on every call. The logical and validation planners carry an empty context.
 * The selection planner carries a new StatisticsReport that optimizeVolcano resets and reads. The
 * conversion planner carries a ConversionContext over the Elasticsearch context. A Hep program
 * runs its rule instructions in the listed order, each until it stops matching, so reordering
 * rules can change the plan.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.rule.physical.AggregateRule;
import io.siren.federate.core.planner.rule.physical.FilterRule;
import io.siren.federate.core.planner.rule.physical.JoinRule;
import io.siren.federate.core.planner.rule.physical.ProjectRule;
import io.siren.federate.core.planner.rule.physical.ScanRule;
import io.siren.federate.core.planner.rule.physical.SortRule;
import io.siren.federate.core.planner.rule.physical.UnionRule;
import io.siren.federate.core.planner.rule.logical.BroadcastJoinValidationRule;
import io.siren.federate.core.planner.rule.logical.EmptyJoinPruningRule;
import io.siren.federate.core.planner.rule.logical.FilterPushdownRule;
import io.siren.federate.core.planner.rule.logical.HashJoinValidationRule;
import io.siren.federate.core.planner.rule.logical.IndexJoinValidationRule;
import io.siren.federate.core.planner.rule.logical.JoinSelectionRule;
import io.siren.federate.core.planner.rule.logical.JoinSidesRule;
import io.siren.federate.core.planner.rule.logical.ProjectJoinTransposeRule;
import io.siren.federate.core.planner.rule.logical.ProjectMergeRule;
import io.siren.federate.core.planner.rule.logical.ProjectPaginationRule;
import io.siren.federate.core.planner.rule.logical.ProjectScanMergeRule;
import io.siren.federate.core.planner.rule.logical.ScanPaginationRule;
import io.siren.federate.core.planner.rule.logical.SingleDataNodeRule;
import io.siren.federate.core.planner.rule.logical.VirtualJoinPaginationRule;

import java.util.concurrent.ExecutorService;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;

public class RuleBasedPlanner extends FederatePlanner {

    public RuleBasedPlanner(PlannerContext context, FederateContext federateContext, OptimizerStatsCache optimizerStatsCacheService,
            ExecutorService executorService) {
        super(context, federateContext, optimizerStatsCacheService, executorService);
    }

    @Override
    protected RelOptPlanner createLogicalPlanner() {
        // With an empty context, rules in this program cannot unwrap anything from the planner.
        return new HepPlanner(buildLogicalProgram(), Contexts.EMPTY_CONTEXT);
    }

    private HepProgram buildLogicalProgram() {
        final HepProgramBuilder builder = HepProgram.builder()
                .addRuleInstance(ProjectScanMergeRule.INSTANCE)
                .addRuleInstance(ProjectJoinTransposeRule.INSTANCE)
                .addRuleInstance(ScanPaginationRule.INSTANCE)
                .addRuleInstance(FilterPushdownRule.INSTANCE)
                .addRuleInstance(ProjectMergeRule.INSTANCE)
                .addRuleInstance(EmptyJoinPruningRule.INSTANCE);
        // Added last, and only when the planner saw exactly one data node at construction.
        if (singleDataNode) {
            builder.addRuleInstance(SingleDataNodeRule.INSTANCE);
        }
        return builder.build();
    }

    @Override
    protected RelOptPlanner createValidationPlanner() {
        return new HepPlanner(buildValidationProgram(), Contexts.EMPTY_CONTEXT);
    }

    private HepProgram buildValidationProgram() {
        // The two pagination rules come before the join validation rules, so the validation rules
        // see the tree after pagination.
        final HepProgramBuilder builder = HepProgram.builder()
                .addRuleInstance(ProjectPaginationRule.INSTANCE)
                .addRuleInstance(VirtualJoinPaginationRule.INSTANCE)
                .addRuleInstance(IndexJoinValidationRule.INSTANCE)
                .addRuleInstance(JoinSidesRule.INSTANCE)
                .addRuleInstance(BroadcastJoinValidationRule.INSTANCE)
                .addRuleInstance(HashJoinValidationRule.INSTANCE);
        return builder.build();
    }

    @Override
    public RelOptPlanner createSelectionPlanner() {
        final HepProgram program = HepProgram.builder()
                .addRuleInstance(JoinSelectionRule.INSTANCE)
                .build();
        // A new report for each planner, so every optimizeVolcano run starts from its own report,
        // separate from the one in the constructor's Volcano context.
        return new HepPlanner(program, Contexts.of(new StatisticsReport()));
    }

    @Override
    protected RelOptPlanner createConversionPlanner() {
        // The ConversionContext wraps esContext and is what the rules in this program can unwrap
        // from the planner.
        return new HepPlanner(buildConversionProgram(), Contexts.of(new ConversionContext(esContext)));
    }

    /**
     * Protected, so a subclass can change the physical rule set that turns scans, filters, joins,
     * projects, aggregates, sorts and unions into the convention convertPhysical requests.
     */
    protected HepProgram buildConversionProgram() {
        return HepProgram.builder()
                .addRuleInstance(ScanRule.INSTANCE)
                .addRuleInstance(FilterRule.INSTANCE)
                .addRuleInstance(JoinRule.INSTANCE)
                .addRuleInstance(ProjectRule.INSTANCE)
                .addRuleInstance(AggregateRule.INSTANCE)
                .addRuleInstance(SortRule.INSTANCE)
                .addRuleInstance(UnionRule.INSTANCE)
                .build();
    }
}
