/*
 * Calcite asks the builder's context for each factory by class through unwrap. This context
 * answers one shared project factory and one shared join factory, and null for any other class.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.NamedProject;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rex.RexNode;

/**
 * Context of the {@link FederateRelBuilder}: its projects are {@link NamedProject}s and its joins
 * {@link AlgoJoin}s, whose algorithm is set by {@link FederateRelBuilder#joinWithAlgo}. Other
 * factories are left to the builder's defaults.
 */
public class PlanConfig implements Context {

    /**
     * Both factories hold no state, so a single instance of each serves every builder.
     */
    private static final RelFactories.ProjectFactory PROJECT_FACTORY = new ProjectFactoryImpl();
    private static final RelFactories.JoinFactory JOIN_FACTORY = new JoinFactoryImpl();

    @Override
    @SuppressWarnings("unchecked")
    public <C> C unwrap(Class<C> aClass) {
        // Classes are compared by identity, so only the exact factory interface matches; any other
        // class gets null.
        if (aClass == RelFactories.ProjectFactory.class) {
            return (C) PROJECT_FACTORY;
        } else if (aClass == RelFactories.JoinFactory.class) {
            return (C) JOIN_FACTORY;
        }
        return null;
    }

    private static class ProjectFactoryImpl implements RelFactories.ProjectFactory {
        @Override
        @SuppressWarnings("unchecked")
        public RelNode createProject(RelNode input, List<RelHint> hints, List<? extends RexNode> childExprs,
                                     List<? extends String> fieldNames, Set<CorrelationId> variablesSet) {
            // String is final, so every name in the list is a String and the unchecked cast holds.
            // Hints and correlation variables are not passed on to the created project.
            return NamedProject.create(input, childExprs, (List<String>) fieldNames);
        }
    }

    private static class JoinFactoryImpl implements RelFactories.JoinFactory {
        @Override
        public RelNode createJoin(RelNode left, RelNode right, List<RelHint> hints, RexNode condition,
                                  Set<CorrelationId> variablesSet, JoinRelType joinType, boolean semiJoinDone) {
            // Only the two inputs, the condition and the join type reach AlgoJoin; hints,
            // correlation variables and semiJoinDone are dropped.
            return AlgoJoin.create(left, right, condition, joinType);
        }
    }
}
