package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.util.Set;
import java.util.function.Consumer;

/**
 * A {@link PlanRule} that applies the restrictions
 *   of an index join.
 *
 * See {@link JoinQueryBuilder.AlgoType#INDEX_JOIN}.
 *
 */
public class IndexJoinRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        // Only joins that explicitly request INDEX_JOIN match.
        return node instanceof LogicalJoin && ((LogicalJoin) node).getAlgoType() == JoinQueryBuilder.AlgoType.INDEX_JOIN;
    }

    /**
     * @throws IllegalArgumentException invokes {@code checkIndexJoin}
     *  and throws an exception with the list of errors.
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        LogicalJoin logicalJoin = (LogicalJoin) node;
        // The callback throws, so any error found aborts apply with all errors joined by ", ".
        checkIndexJoin(logicalJoin, errors -> {
            throw new IllegalArgumentException(
                    String.join(", ", errors)
            );
        });
        return node;
    }

    /**
     * Checks a LogicalJoin node to enforce the restrictions of an index join.
     *
     * <p>Returns {@code true} if it can be converted to an
     * {@code JoinQueryBuilder.AlgoType.INDEX_JOIN}.  Otherwise returns
     * {@code false} and invokes the {@code onErrors} callback with the list of
     * errors that have been found.
     *
     * @param logicalJoin logical join node
     * @param onErrors error callback
     * @return whether the join is a valid and supported index join
     * See {@link JoinQueryBuilder.AlgoType}.
     */
    public static boolean checkIndexJoin(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // Unlike the hash and broadcast checks, boolean key types and node errors are checked on
        // the left side only.
        Set<String> errors;
        // Check for boolean key types and node errors on the left side
        errors = PlanInspector.collectKeyTypeErrors(logicalJoin.getLeft(), PlannerTypes.BooleanType.class, null);
        errors = PlanInspector.collectNodeErrors(logicalJoin.getLeft(), errors);

        // Check for join errors
        if (errors == null) {
            // Left field errors and right join errors are collected only when the first pass found
            // nothing.
            errors = PlanInspector.collectFieldErrors(logicalJoin.getLeft(), null);
            errors = PlanInspector.collectJoinErrors(logicalJoin.getRight(), errors);
        }

        if (errors != null) {
            onErrors.accept(errors);
            return false;
        }
        return true;
    }

}
