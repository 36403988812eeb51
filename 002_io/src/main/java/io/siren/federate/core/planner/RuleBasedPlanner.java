/*
 * Supplies the three rule sets that AbstractSirenPlanner runs. The logical stage uses a HepPlanner
 * with the join rules, and adds UnspecifiedJoinRule only on a single data node. The selection
 * stage uses the shared VolcanoPlanner with two join-distribution rules when volcano is enabled,
 * and otherwise a HepPlanner with BroadcastJoinRule alone. The conversion stage uses a HepPlanner
 * whose converter rules turn logical nodes into Elasticsearch nodes.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.planner.cache.CacheService;
import io.siren.federate.core.planner.rules.conversion.AggregateConverterRule;
import io.siren.federate.core.planner.rules.conversion.FilterConverterRule;
import io.siren.federate.core.planner.rules.conversion.JoinConverterRule;
import io.siren.federate.core.planner.rules.conversion.ProjectConverterRule;
import io.siren.federate.core.planner.rules.conversion.SortConverterRule;
import io.siren.federate.core.planner.rules.conversion.TableFunctionScanConverterRule;
import io.siren.federate.core.planner.rules.conversion.ValuesConverterRule;
import io.siren.federate.core.planner.rules.join.BroadcastJoinRule;
import io.siren.federate.core.planner.rules.join.EmptyJoinRule;
import io.siren.federate.core.planner.rules.join.JoinAlgorithmRule;
import io.siren.federate.core.planner.rules.logical.JoinPredicateRule;
import io.siren.federate.core.planner.rules.logical.PartitionedJoinRule;
import io.siren.federate.core.planner.rules.join.ProjectJoinPushdownRule;
import io.siren.federate.core.planner.rules.join.SameSourceJoinScanRule;
import io.siren.federate.core.planner.rules.join.UnspecifiedJoinRule;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.volcano.VolcanoPlanner;

public class RuleBasedPlanner extends AbstractSirenPlanner {

    public RuleBasedPlanner(
        final PlannerContext esContext,
        FederateContext federateContext,
        CacheService optimizerStatsCacheService) {
        super(esContext, federateContext, optimizerStatsCacheService);
    }

    @Override
    protected RelOptPlanner createLogicalPlanner() {
        // Built with an empty context, so rules run by this planner cannot unwrap the request
        // cloner, stats cache or timing stats.
        return new HepPlanner(buildLogicalProgram(), Contexts.EMPTY_CONTEXT);
    }

    private HepProgram buildLogicalProgram() {
        // A HepProgram applies its rule instances in the order added, so the join predicate and
        // pushdown rules run before the algorithm and empty-join rules.
        final HepProgramBuilder builder =
            HepProgram.builder()
                .addRuleInstance(JoinPredicateRule.INSTANCE)
                .addRuleInstance(ProjectJoinPushdownRule.INSTANCE)
                .addRuleInstance(SameSourceJoinScanRule.INSTANCE)
                .addRuleInstance(JoinAlgorithmRule.INSTANCE)
                .addRuleInstance(EmptyJoinRule.INSTANCE);
        // On a cluster with, for example, two data nodes, singleNode is false and
        // UnspecifiedJoinRule is left out.
        if (singleNode) {
            builder.addRuleInstance(UnspecifiedJoinRule.INSTANCE);
        }
        return builder.build();
    }

    @Override
    public RelOptPlanner createSelectionPlanner() {
        if (volcanoEnabled) {
            // Reuses the planner held by the cluster, whose context has the stats cache and
            // federate context; adding a rule it already holds just returns false, so repeat calls
            // register no duplicates.
            VolcanoPlanner planner = getVolcanoPlanner();
            planner.addRule(BroadcastJoinRule.INSTANCE);
            planner.addRule(PartitionedJoinRule.INSTANCE);
            return planner;
        } else {
            final HepProgram program =
                HepProgram.builder().addRuleInstance(BroadcastJoinRule.INSTANCE).build();
            // Gets its own TimingStats in the context, so optimizeVolcano can still unwrap and
            // reset a report on this path.
            return new HepPlanner(program, Contexts.of(new TimingStats()));
        }
    }

    @Override
    protected RelOptPlanner createConversionPlanner() {
        // Built without an explicit context, unlike the other two stages.
        return new HepPlanner(buildConversionProgram());
    }

    /**
     * Protected and separate from createConversionPlanner, so a subclass can supply a different
     * conversion rule list.
     */
    protected HepProgram buildConversionProgram() {
        return HepProgram.builder()
            .addRuleInstance(TableFunctionScanConverterRule.INSTANCE)
            .addRuleInstance(ProjectConverterRule.INSTANCE)
            .addRuleInstance(FilterConverterRule.INSTANCE)
            .addRuleInstance(JoinConverterRule.INSTANCE)
            .addRuleInstance(AggregateConverterRule.INSTANCE)
            .addRuleInstance(SortConverterRule.INSTANCE)
            .addRuleInstance(ValuesConverterRule.INSTANCE)
            .build();
    }
}
