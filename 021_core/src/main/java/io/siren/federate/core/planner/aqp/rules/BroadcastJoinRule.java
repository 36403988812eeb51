package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;
import java.util.function.Consumer;

/**
 * A {@link PlanRule} that enforces the restrictions of a broadcast join.
 * See {@link JoinQueryBuilder.AlgoType#BROADCAST_JOIN}
 *
 */
public class BroadcastJoinRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        // Only joins that explicitly request BROADCAST_JOIN match; joins with any other algorithm,
        // or none, are not checked here.
        return node instanceof LogicalJoin logicalJoin
                && logicalJoin.getAlgoType() == JoinQueryBuilder.AlgoType.BROADCAST_JOIN;
    }

    /**
     * @throws IllegalArgumentException in case of errors, see {@link #checkBroadcastJoin(LogicalJoin, Consumer)}
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        var logicalJoin = (LogicalJoin) node;
        // The callback throws, so this call never returns false here. All errors found are joined
        // with ", " into a single message.
        checkBroadcastJoin(logicalJoin, errors -> {
            throw new IllegalArgumentException(
                    String.join(", ", errors)
            );
        });
        return node;
    }


    /**
     * Checks a LogicalJoin node to enforce the restrictions of a broadcast join.
     *
     * <p>Returns {@code true} if it can be converted to an
     * {@code JoinQueryBuilder.AlgoType.BROADCAST_JOIN}.  Otherwise returns
     * {@code false} and invokes the {@code onErrors} callback with the list of
     * errors that have been found.
     *
     * @param logicalJoin logical join node
     * @param onErrors error callback
     * @return whether the join is a valid broadcast join
     * See {@link JoinQueryBuilder.AlgoType}.
     */
    public static boolean checkBroadcastJoin(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // A null result is treated as "no errors". Each collect call is passed the result of the
        // previous one, so errors from both sides accumulate.
        Set<String> errors;
        // Check for boolean types on both sides
        errors = PlanInspector.collectTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
        errors = PlanInspector.collectTypeErrors(logicalJoin.getRight(), PlannerTypes.BooleanType.class, errors);

        // Check for join errors
        if (errors == null) {
            // Join errors are only collected when no boolean type error was found, so a boolean
            // type error hides any join errors.
            errors = PlanInspector.collectJoinErrors(logicalJoin.getLeft(), null);
            errors = PlanInspector.collectJoinErrors(logicalJoin.getRight(), errors);
        }

        if (errors != null) {
            onErrors.accept(errors);
            return false;
        }
        return true;
    }

}
