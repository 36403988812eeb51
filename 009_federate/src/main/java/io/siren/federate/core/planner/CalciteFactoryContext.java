/*
 * Supplies Calcite with project and join factories that send node creation to
 * CalciteProjectFactory and CalciteJoinFactory. Calcite code that asks this context through unwrap
 * for RelFactories.ProjectFactory or RelFactories.JoinFactory gets the shared static instances.
 * Any other class gets null, so Calcite falls back to whatever it does when a context offers
 * nothing.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.rel.CalciteJoinFactory;
import io.siren.federate.core.planner.rel.CalciteProjectFactory;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;

/**
 * A context object for the custom override of Calcite's factories.
 * {@link CalciteFactoryContext#unwrap(Class)} should be called with relevant class when used.
 */
public class CalciteFactoryContext implements Context {

    /**
     * These fields are static and can be reassigned. Reassigning either one changes what every
     * instance of this context hands out, because unwrap reads the field on each call.
     */
    public static RelFactories.ProjectFactory projectFactory = new ProjectFactoryImpl();
    public static RelFactories.JoinFactory joinFactory = new JoinFactoryImpl();

    @Override
    public <C> C unwrap(Class<C> aClass) {
        // Class objects are compared by identity, so only a request for exactly the ProjectFactory
        // or JoinFactory interface matches. Any other class, including a class that implements one
        // of them, yields null.
        if (aClass == RelFactories.ProjectFactory.class) {
            return (C) projectFactory;
        } else if (aClass == RelFactories.JoinFactory.class) {
            return (C) joinFactory;
        }
        return null;
    }

    private static class ProjectFactoryImpl implements RelFactories.ProjectFactory {
        @Override
        public RelNode createProject(RelNode input, List<? extends RexNode> childExprs, List<String> fieldNames) {
            return CalciteProjectFactory.createProject(input, childExprs, fieldNames);
        }
    }

    private static class JoinFactoryImpl implements RelFactories.JoinFactory {

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, Set<CorrelationId> variablesSet, JoinRelType joinType, boolean semiJoinDone) {
            // Only the two inputs, the condition and the join type are forwarded. The correlation
            // variables and the semiJoinDone flag are not passed on.
            return CalciteJoinFactory.createJoin(left, right, condition, joinType);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, JoinRelType joinType, Set<String> variablesStopped, boolean semiJoinDone) {
            // The other createJoin signature forwards the same four values, so variablesStopped
            // and semiJoinDone are not passed on either.
            return CalciteJoinFactory.createJoin(left, right, condition, joinType);
        }
    }
}
