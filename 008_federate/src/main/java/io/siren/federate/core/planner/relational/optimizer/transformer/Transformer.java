package io.siren.federate.core.planner.relational.optimizer.transformer;

import java.util.Optional;

import org.apache.calcite.rel.RelNode;

/**
 * One rewrite of a plan: the rewritten plan, or empty when the rewrite does not apply to it.
 */
public interface Transformer {

    Optional<RelNode> tryApply(RelNode input);
}
