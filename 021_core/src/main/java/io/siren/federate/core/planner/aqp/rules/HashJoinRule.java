package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;
import java.util.function.Consumer;

/**
 * A {@link PlanRule} that enforces the restrictions of a hash join.
 * See {@link JoinQueryBuilder.AlgoType#HASH_JOIN}
 *
 */
public class HashJoinRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        // Only joins that explicitly request HASH_JOIN match.
        return node instanceof LogicalJoin
                && ((LogicalJoin) node).getAlgoType() == JoinQueryBuilder.AlgoType.HASH_JOIN;
    }

    /**
     * @throws IllegalArgumentException in case of errors, see {@link #checkHashJoin(LogicalJoin, Consumer)}
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        var logicalJoin = (LogicalJoin) node;
        // The callback throws, so false is never returned here. The message lists every error
        // found, separated by ", ".
        checkHashJoin(logicalJoin, errors -> {
            throw new IllegalArgumentException(
                    String.join(", ", errors)
            );
        });
        return node;
    }

    /**
     * Checks a LogicalJoin node to enforce the restrictions of a hash join.
     *
     * <p>Returns {@code true} if it can be converted to an
     * {@code JoinQueryBuilder.AlgoType.HASH_JOIN}.  Otherwise returns
     * {@code false} and invokes the {@code onErrors} callback with the list of
     * errors that have been found.
     *
     * @param logicalJoin logical join node
     * @param onErrors error callback
     * @return whether the join is a valid hash join
     * See {@link JoinQueryBuilder.AlgoType}.
     */
    public static boolean checkHashJoin(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // A null result means no errors so far, and each call receives the previous result so that
        // errors from both sides are merged.
        Set<String> errors;
        // Check for boolean types on both sides
        errors = PlanInspector.collectTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
        errors = PlanInspector.collectTypeErrors(logicalJoin.getRight(), PlannerTypes.BooleanType.class, errors);

        // Check for join errors
        if (errors == null) {
            // Join errors are looked for only when neither side has a boolean type error, so at
            // most one kind of error is reported.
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
