/*
 * Calcite context that hands RelBuilder this package's project and join factories when asked by
 * class, so builders made with it create LogicalProject and JoinRelFactory nodes. Only the two
 * factory classes are matched by identity; anything else gets null, and RelBuilder then uses its
 * own default for that factory.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.rel.JoinRelFactory;
import io.siren.federate.core.planner.rel.LogicalProject;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;

public class FactoryContext implements Context {
    public static RelFactories.ProjectFactory PROJECT_FACTORY = new ProjectFactoryImpl();
    public static RelFactories.JoinFactory JOIN_FACTORY = new JoinFactoryImpl();

    @Override
    public <C> C unwrap(Class<C> aClass) {
        if (aClass == RelFactories.ProjectFactory.class) {
            return (C) PROJECT_FACTORY;
        }
        if (aClass == RelFactories.JoinFactory.class) {
            return (C) JOIN_FACTORY;
        }
        return null;
    }

    private static class ProjectFactoryImpl implements RelFactories.ProjectFactory {
        @Override
        public RelNode createProject(RelNode input,
                List<? extends RexNode> childExprs,
                List<String> fieldNames) {
            return LogicalProject.create(input, childExprs, fieldNames);
        }
    }

    private static class JoinFactoryImpl implements RelFactories.JoinFactory {


        /**
         * Both overloads drop the correlation variables and semi-join flag; only inputs, condition
         * and join type reach JoinRelFactory, which joinWithAlgo relies on when it casts the
         * pushed join.
         */
        public RelNode createJoin(RelNode left, RelNode right,
                RexNode condition, Set<CorrelationId> variablesSet,
                JoinRelType joinType, boolean semiJoinDone) {

            return JoinRelFactory.create(left, right, condition, joinType);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition, JoinRelType joinType, Set<String> variablesStopped, boolean semiJoinDone) {
            return JoinRelFactory.create(left, right, condition, joinType);
        }
    }
}
