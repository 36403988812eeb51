package io.siren.federate.core.planner.logical.cost.rules;

import io.siren.federate.core.planner.relational.optimizer.transformer.Transformer;

import java.util.Optional;
import java.util.function.Function;

import org.apache.calcite.rel.RelNode;

/**
 * Rewrites a node into a copy bound to a join algorithm, when the node is not bound yet and the
 * algorithm can be applied to it.
 */
public abstract class AbstractJoinRule implements Function, Transformer {

  protected abstract boolean isUnbound(RelNode input);

  protected abstract boolean canApply(RelNode input);

  protected abstract RelNode rewrite(RelNode input);

  @Override
  public Optional<RelNode> tryApply(RelNode input) {
    // isUnbound runs first, so canApply and rewrite are reached only with inputs it has accepted.
    if (isUnbound(input) && canApply(input)) {
      return Optional.of(rewrite(input));
    }
    return Optional.empty();
  }

  @Override
  public Object apply(Object o) {
    // The raw Function contract returns an Optional, and an input that is not a RelNode throws
    // ClassCastException.
    return tryApply((RelNode) o);
  }
}
