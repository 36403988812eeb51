/*
 * Builds the heuristic Calcite planners for the phases that QueryPlannerBase drives: a logical
 * rewrite pass, a validation pass, a selection pass and a conversion pass to the physical plan.
 * Each create method returns a new HepPlanner over a fixed HepProgram, so no planner state carries
 * over between phases or calls. The logical and validation planners get an empty context. The
 * selection planner gets a PlanStatistics that QueryPlannerBase reads back, and the conversion
 * planner gets a TargetNodes built from the shared PlannerContext.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;
import io.siren.federate.core.planner.rules.*;
import io.siren.federate.core.planner.rule2.*;
import io.siren.federate.core.planner.lock.ResourceManager;

import java.util.concurrent.ExecutorService;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;

public class HepQueryPlanner extends QueryPlannerBase {

    /**
     * Passes everything to the base constructor, which builds the shared cluster and computes
     * extraRuleEnabled before any planner here is created.
     */
    public HepQueryPlanner(PlannerContext context, RequestContext requestContext, OptimizerCacheService optimizerStatsCacheService,
                           ExecutorService executorService, ResourceManager resourceManagementBlackboard) {
        super(context, requestContext, optimizerStatsCacheService, executorService, resourceManagementBlackboard);
    }

    @Override
    protected RelOptPlanner createLogicalPlanner() {
        return new HepPlanner(buildLogicalProgram(), Contexts.EMPTY_CONTEXT);
    }

    /**
     * Rule order matters: the program runs its instructions in the listed order, and each
     * addRuleInstance step applies its rule until it stops matching before the next step starts,
     * so an earlier rule is not rerun after later ones fire.
     */
    private HepProgram buildLogicalProgram() {
        HepProgramBuilder builder = HepProgram.builder()
                .addRuleInstance(SearchProjectRule.INSTANCE)
                .addRuleInstance(ProjectJoinPushdownRule.INSTANCE)
                .addRuleInstance(VirtualIndexJoinRule.INSTANCE)
                .addRuleInstance(SameDatasourceJoinRule.INSTANCE)
                .addRuleInstance(ScanPushdownRule.INSTANCE)
                .addRuleInstance(EmptyJoinRemovalRule.INSTANCE);
        // extraRuleEnabled is true only when the cluster counts exactly one federate data node, so
        // the aggregation pushdown rule is appended last only in that case; with zero or several
        // such nodes it is left out.
        if (extraRuleEnabled) {
            builder.addRuleInstance(AggregationPushdownRule.INSTANCE);
        }
        return builder.build();
    }

    @Override
    protected RelOptPlanner createValidationPlanner() {
        // With the empty context, any unwrap by a validation rule on this planner's context gets
        // null.
        return new HepPlanner(buildValidationProgram(), Contexts.EMPTY_CONTEXT);
    }

    private HepProgram buildValidationProgram() {
        HepProgramBuilder builder = HepProgram.builder()
                .addRuleInstance(VirtualIndexJoinProjectRule.INSTANCE)
                .addRuleInstance(PaginatedProjectRule.INSTANCE)
                .addRuleInstance(PaginatedVirtualJoinRule.INSTANCE)
                .addRuleInstance(IdJoinKeyRule.INSTANCE)
                .addRuleInstance(NestedJoinCheckRule.INSTANCE)
                .addRuleInstance(MultiConditionProjectRule.INSTANCE)
                .addRuleInstance(IdOnRightJoinRule.INSTANCE)
                .addRuleInstance(IdJoinChildRule.INSTANCE)
                .addRuleInstance(IdJoinProjectionRule.INSTANCE)
                .addRuleInstance(JoinPathRule.INSTANCE)
                .addRuleInstance(JoinReorderRule.INSTANCE)
                .addRuleInstance(RoutingJoinValidationRule.INSTANCE)
                .addRuleInstance(JoinFilterRule.INSTANCE)
                .addRuleInstance(JoinConditionRule.INSTANCE)
                .addRuleInstance(JoinKeyProjectRule.INSTANCE)
                .addRuleInstance(NullableJoinRule.INSTANCE)
                .addRuleInstance(SortOnObjectFieldRule.INSTANCE)
                .addRuleInstance(VirtualJoinConditionRule.INSTANCE)
                .addRuleInstance(AggregationJoinProjectRule.INSTANCE);
        return builder.build();
    }

    @Override
    public RelOptPlanner createSelectionPlanner() {
        var program = HepProgram.builder()
                .addRuleInstance(JoinImplementationRule.INSTANCE)
                .build();
        // Each selection planner gets a fresh PlanStatistics, which optimizeVolcano resets and
        // copies into the execution report.
        return new HepPlanner(program, Contexts.of(new PlanStatistics()));
    }

    @Override
    protected RelOptPlanner createConversionPlanner() {
        // Conversion rules can unwrap this TargetNodes from the planner context; a new one is made
        // on every call.
        return new HepPlanner(buildConversionProgram(), Contexts.of(new TargetNodes(esContext)));
    }

    /**
     * Protected, unlike the other program builders, so a subclass can replace the conversion rules
     * while keeping this planner and its context.
     */
    protected HepProgram buildConversionProgram() {
        return HepProgram.builder()
                .addRuleInstance(TableFunctionScanConverter.INSTANCE)
                .addRuleInstance(FunctionScanRule.INSTANCE)
                .addRuleInstance(NonFunctionScanRule.INSTANCE)
                .addRuleInstance(BroadcastScanRule.INSTANCE)
                .addRuleInstance(HashJoinRule.INSTANCE)
                .addRuleInstance(JoinSearchScanRule.INSTANCE)
                .addRuleInstance(IndexScanRule.INSTANCE)
                .addRuleInstance(ScanProjectRule.INSTANCE)
                .build();
    }
}
