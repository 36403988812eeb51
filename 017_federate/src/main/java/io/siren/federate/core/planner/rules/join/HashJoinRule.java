/*
 * Accepts a join node only when the hash join validator passes it, then returns a copy with the
 * same traits and inputs whose algorithm type is hash, leaving the node it was given unchanged.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.optimizer.rel.JoinRel;
import io.siren.federate.core.planner.optimizer.rel.validation.HashJoinValidator;

import org.apache.calcite.rel.RelNode;

/**
 * Join algo rule that marks applicable joins to be executed as "hash joins".
 */
public class HashJoinRule extends AbstractJoinRule {

    @Override
    protected boolean isApplicable(RelNode input) {
        JoinRel join = (JoinRel) input;
        // The error consumer does nothing, so validation messages are dropped and only the boolean
        // result counts; a node that is not a JoinRel fails the cast.
        return HashJoinValidator.validate(join, errors -> {});
    }

    @Override
    protected RelNode transform(RelNode input) {
        JoinRel join = (JoinRel) input;
        // Tagging a copy rather than the input keeps the original node's algorithm type as it was.
        JoinRel copy = (JoinRel) join.copy(join.getTraitSet(), join.getInputs());
        copy.setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN);
        return copy;
    }
}
