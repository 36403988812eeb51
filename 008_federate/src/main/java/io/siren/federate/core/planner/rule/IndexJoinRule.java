/*
 * Validates LogicalJoin nodes that use the index join algorithm and throws an
 * IllegalArgumentException listing the errors found. Unlike the broadcast and hash checks, the
 * left input gets nested boolean type checks plus index join checks and then field checks, while
 * the right input is only checked for projection errors.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.ElasticsearchJoinUtils;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.elasticsearch.FieldType2.BooleanType;

import java.util.Set;
import java.util.function.Consumer;

public class IndexJoinRule implements PlanRule {

    @Override
    public boolean matches(PlanNode node) {
        return node instanceof LogicalJoin
                && ((LogicalJoin) node).getAlgoType() == JoinQueryBuilder.AlgoType.INDEX_JOIN;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        LogicalJoin logicalJoin = (LogicalJoin) node;

        validateIndexJoin(logicalJoin, errors -> {
            throw new IllegalArgumentException(String.join(", ", errors));
        });

        return node;
    }

    public static boolean validateIndexJoin(LogicalJoin logicalJoin, Consumer<Set<String>> onErrors) {
        // collect errors for boolean
        var errors = ElasticsearchJoinUtils.collectNestedTypeErrors(logicalJoin.getLeft(),
                BooleanType.class, null);

        errors = ElasticsearchJoinUtils.collectIndexJoinErrors(logicalJoin.getLeft(), errors);

        // A null set means the nested type and index join checks passed; only then are field
        // errors on the left and projection errors on the right gathered, the second call
        // receiving the first call's result.
        if (errors == null) {
            errors = ElasticsearchJoinUtils.collectFieldErrors(logicalJoin.getLeft(), (Set) null);

            errors = ElasticsearchJoinUtils.collectProjectionErrors(logicalJoin.getRight(), errors);
        }

        // The consumer receives the whole set once; in apply it throws, so only callers passing a
        // consumer that returns see false.
        if (errors != null) {
            onErrors.accept(errors);
            return false;
        }

        return true;
    }

}
