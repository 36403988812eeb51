/*
 * Calcite Context that hands RelBuilder this planner's factories, so projections, joins and
 * exchanges built through RelFactories become PlanOperator, LogicalJoin and LogicalExchange nodes.
 * unwrap matches the requested class by identity and returns null for any other class, leaving
 * that factory to the caller. The three factories are public static fields shared by every
 * instance, so reassigning one changes what all contexts return.
 */
package io.siren.federate.core.planner.rel;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rex.RexNode;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanOperator;

public class FactoryContext implements Context {
    public static RelFactories.ProjectFactory projectFactory = new ProjectFactoryImpl();
    public static RelFactories.JoinFactory joinFactory = new JoinFactoryImpl();
    public static RelFactories.ExchangeFactory exchangeFactory = new ExchangeFactoryImpl();

    @Override
    public <C> C unwrap(Class<C> aClass) {
        // This is an identity comparison: any class other than these three exact interfaces gets
        // null, including subinterfaces and implementing classes.
        if (aClass == RelFactories.ProjectFactory.class) {
            return (C)projectFactory;
        } else if (aClass == RelFactories.JoinFactory.class) {
            return (C)joinFactory;
        } else if (aClass == RelFactories.ExchangeFactory.class) {
            return (C)exchangeFactory;
        } else {
            return null;
        }
    }

    private static class ProjectFactoryImpl implements RelFactories.ProjectFactory {

        /**
         * Hints and correlation variables are not carried into the created PlanOperator.
         */
        public RelNode createProject(RelNode input, List<? extends RexNode> childExprs, List<String> fieldNames) {
            return PlanOperator.create(input, childExprs, fieldNames);
        }

        @Override
        @SuppressWarnings("unchecked")
        public RelNode createProject(RelNode input, List<RelHint> hints, List<? extends RexNode> childExprs,
                                     List<? extends String> fieldNames, Set<CorrelationId> variablesSet) {
            // The cast only changes the generic type; the elements are Strings either way.
            return createProject(input, childExprs, (List<String>) fieldNames);
        }
    }


    private static class JoinFactoryImpl implements RelFactories.JoinFactory {
        /**
         * Only the inputs, condition and join type reach LogicalJoin; variablesSet and
         * semiJoinDone are dropped.
         */
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, Set<CorrelationId> variablesSet, JoinRelType joinType, boolean semiJoinDone) {
            return LogicalJoin.create(left, right, condition, joinType);
        }

        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, JoinRelType joinType, Set<String> variablesStopped, boolean semiJoinDone) {
            return LogicalJoin.create(left, right, condition, joinType);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, List<RelHint> hints, RexNode condition, Set<CorrelationId> variablesSet,
                                  JoinRelType joinType, boolean semiJoinDone) {
            // Hints are dropped before delegating to the overload without them.
            return createJoin(left, right, condition, variablesSet, joinType, semiJoinDone);
        }
    }

    private static class ExchangeFactoryImpl implements RelFactories.ExchangeFactory {

        public RelNode createExchange(RelNode input, RelDistribution distribution) {
            // Only a PartitionedDistribution is accepted. With assertions disabled, any other
            // distribution fails at the cast with a ClassCastException instead.
            assert distribution instanceof PartitionedDistribution;
            return LogicalExchange.create(input, (PartitionedDistribution)distribution);
        }
    }
}
