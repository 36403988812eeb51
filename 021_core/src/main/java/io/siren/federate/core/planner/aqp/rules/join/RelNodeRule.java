/*
 * Base for rules that rewrite a single Calcite relational node, exposed as a raw Function whose
 * apply returns an Optional of the rewritten node. Subclasses decide eligibility in checkJoinNode,
 * acceptance in matches and the rewrite in convert.
 */
package io.siren.federate.core.planner.aqp.rules.join;

import java.util.Optional;
import java.util.function.Function;

import org.apache.calcite.rel.RelNode;

public abstract class RelNodeRule implements Function {

    protected abstract boolean checkJoinNode(RelNode input);

    protected abstract boolean matches(RelNode input);

    protected abstract RelNode convert(RelNode input);

    // Converts the node when both checks accept it, otherwise yields nothing.
    public Optional<RelNode> transform(RelNode input) {
        // Short-circuit order matters: matches runs only after checkJoinNode accepts, so
        // subclasses may cast without a type test.
        if (checkJoinNode(input) && matches(input)) {
            return Optional.of(convert(input));
        }
        return Optional.empty();
    }

    @Override
    public Object apply(Object o) {
        return transform((RelNode) o);
    }
}
