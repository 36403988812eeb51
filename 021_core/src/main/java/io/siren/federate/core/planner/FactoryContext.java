/*
 * Supplies a Calcite context that hands out this planner's relational factories: projections
 * become EsProject nodes and joins become AlgoJoin nodes. unwrap matches only the exact
 * ProjectFactory and JoinFactory classes and returns null for any other class. The two factories
 * are held in static fields, so every context hands out the same instances.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.EsProject;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;

public class FactoryContext implements Context {

    public static RelFactories.ProjectFactory PROJECT_FACTORY = new PlannerProjectFactory();
    public static RelFactories.JoinFactory JOIN_FACTORY = new PlannerJoinFactory();


    @Override
    @SuppressWarnings("unchecked")
    public <C> C unwrap(Class<C> aClass) {
        // Classes are compared by identity, so a subtype or any other requested class falls
        // through to null.
        if (aClass == RelFactories.ProjectFactory.class) {
            return (C)PROJECT_FACTORY;
        } else if (aClass == RelFactories.JoinFactory.class) {
            return (C)JOIN_FACTORY;
        } else {
            return null;
        }
    }


    private static class PlannerProjectFactory implements RelFactories.ProjectFactory {
        @Override
        public RelNode createProject(RelNode input, List<? extends RexNode> childExprs, List<String> fieldNames) {
            return EsProject.create(input, childExprs, fieldNames);
        }
    }

    /**
     * Both createJoin overloads build the same AlgoJoin from inputs, condition and join type;
     * correlation variables, stopped variables and the semi-join flag are not passed on.
     */
    private static class PlannerJoinFactory implements RelFactories.JoinFactory {
        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, Set<CorrelationId> variablesSet, JoinRelType joinType, boolean semiJoinDone) {
            return AlgoJoin.create(left, right, condition, joinType);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, JoinRelType joinType, Set<String> variablesStopped, boolean semiJoinDone) {
            return AlgoJoin.create(left, right, condition, joinType);
        }
    }
}
