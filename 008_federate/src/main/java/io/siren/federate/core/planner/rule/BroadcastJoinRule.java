/*
 * Validates LogicalJoin nodes that use the broadcast join algorithm and rejects them with an
 * IllegalArgumentException when errors are found. Validation has two stages: boolean field type
 * checks on both sides, then projection checks on both sides, with the error set passed from one
 * ElasticsearchJoinUtils call into the next. The static validator reports errors through a
 * caller-supplied consumer, so a join can also be tested without throwing.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.ElasticsearchJoinUtils;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.elasticsearch.FieldType2.BooleanType;

import java.util.Set;
import java.util.function.Consumer;

public class BroadcastJoinRule implements PlanRule {

    @Override
    public boolean matches(PlanNode node) {
        return node instanceof LogicalJoin
                && ((LogicalJoin) node).getAlgoType() == JoinQueryBuilder.AlgoType.BROADCAST_JOIN;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        LogicalJoin logicalJoin = (LogicalJoin) node;

        // All errors go into one message, e.g. a set holding messages a and b gives "a, b".
        validateBroadcastJoin(logicalJoin, errors -> {
            throw new IllegalArgumentException(String.join(", ", errors));
        });

        return node;
    }

    /**
     * Returns true when nothing was found; otherwise hands the whole error set to onErrors once
     * and returns false, unless the consumer throws first, as the one in apply does.
     */
    public static boolean validateBroadcastJoin(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // collect errors for boolean
        var errors = ElasticsearchJoinUtils.collectTypeErrors(logicalJoin.getLeft(), BooleanType.class, null);
        errors = ElasticsearchJoinUtils.collectTypeErrors(logicalJoin.getRight(), BooleanType.class, errors);

        // A null result means neither side had a boolean type error; projection errors are
        // gathered only then, so a join with both kinds of problem reports just the type errors.
        if (errors == null) {
            // collect projection errors
            errors = ElasticsearchJoinUtils.collectProjectionErrors(logicalJoin.getLeft(), null);
            errors = ElasticsearchJoinUtils.collectProjectionErrors(logicalJoin.getRight(), errors);
        }

        if (errors != null) {
            onErrors.accept(errors);
            return false;
        }

        return true;
    }
}
