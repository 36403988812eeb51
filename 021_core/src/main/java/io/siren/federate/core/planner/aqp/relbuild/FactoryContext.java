/*
 * Supplies RelBuilder with factories that create the federated node classes: projects become
 * LogicalFederatedProject, joins LogicalJoin and exchanges LogicalExchange. The three factories
 * are built once in a static initializer and handed out by unwrap. DistributedRelBuilder passes
 * this context to RelBuilder and relies on the join and exchange node types it produces.
 */
package io.siren.federate.core.planner.aqp.relbuild;

import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalFederatedProject;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;

public class FactoryContext implements Context {

    public static RelFactories.JoinFactory JOIN_FACTORY;
    public static RelFactories.ProjectFactory PROJECT_FACTORY;
    public static RelFactories.ExchangeFactory EXCHANGE_FACTORY;
    static {
        JOIN_FACTORY = new JoinFactoryImpl();
        PROJECT_FACTORY = new ProjectFactoryImpl();
        EXCHANGE_FACTORY = new ExchangeFactoryImpl();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C> C unwrap(Class<C> clazz) {
        // Matches on exact class identity; any other requested interface gets null.
        if (clazz == RelFactories.ProjectFactory.class) {
            return (C) PROJECT_FACTORY;
        }
        if (clazz == RelFactories.JoinFactory.class) {
            return (C) JOIN_FACTORY;
        }
        if (clazz == RelFactories.ExchangeFactory.class) {
            return (C) EXCHANGE_FACTORY;
        }
        return null;
    }

    private static class ProjectFactoryImpl implements RelFactories.ProjectFactory {
        @Override
        public RelNode createProject(RelNode input, List<? extends RexNode> childExprs, List<String> fieldNames) {
            return LogicalFederatedProject.create(input, childExprs, fieldNames);
        }
    }

    /**
     * In both overloads, only the inputs, condition and join type reach LogicalJoin.create; the
     * correlation variables and the semiJoinDone flag do not.
     */
    private static class JoinFactoryImpl implements RelFactories.JoinFactory {

        @Override
        public RelNode createJoin(
                RelNode left, RelNode right,
                RexNode condition,
                Set<CorrelationId> variablesSet, JoinRelType joinType,
                boolean semiJoinDone) {
            return LogicalJoin.create(left, right,
                    condition, joinType);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode conditionExpr, JoinRelType joinType, Set<String> variablesStopped,
                                  boolean semiJoinDone) {
            return LogicalJoin.create(left, right,
                    conditionExpr, joinType);
        }

    }

    private static class ExchangeFactoryImpl implements RelFactories.ExchangeFactory {

        @Override
        public RelNode createExchange(RelNode input, RelDistribution distribution) {
            // With assertions off this check is skipped, and a distribution of another class fails
            // at the cast with ClassCastException instead. Distributions produces the
            // PartitionedDistribution values this expects.
            assert distribution instanceof PartitionedDistribution;
            return LogicalExchange.create(input, (PartitionedDistribution) distribution);
        }

    }
}
