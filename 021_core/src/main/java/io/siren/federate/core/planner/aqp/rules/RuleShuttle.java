/*
 * Rewrites a plan tree bottom-up, making one full pass per rule in the order given. `applyRules`
 * puts the root on `nodeStack` and, for each rule, pops the current root and visits it. Each
 * `after*` callback pops its children's rebuilt nodes, copies its own node onto them and applies
 * the current rule if it matches. The result is pushed back for the parent, so after each pass
 * exactly one node, the new root, remains for the next rule. `nodeStack` and `currentRule` hold
 * this per-pass state.
 */
package io.siren.federate.core.planner.aqp.rules;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedRelVisitor;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalExchange;
import io.siren.federate.core.planner.aqp.logical.LogicalFederatedProject;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

public class RuleShuttle implements FederatedRelVisitor {
    private final Deque<FederatedRelNode> nodeStack;
    private final PlanRule[]              rules;
    private PlanRule                      currentRule;

    /**
     * A null array is rejected by `requireNonNull`, and an empty one by the length check.
     */
    public RuleShuttle(PlanRule... rules) {
        this.rules = Objects.requireNonNull(rules);

        if (rules.length == 0) {
            throw new IllegalArgumentException("There must be at least 1 rule");
        }

        nodeStack = new ArrayDeque<>();
    }

    public FederatedRelNode applyRules(FederatedRelNode node) {
        nodeStack.add(node);

        for (PlanRule rule : rules) {
            currentRule = rule;
            assert nodeStack.size() == 1;
            // After the visit, the rewritten root is the only entry left on the stack, and the
            // next rule starts from it.
            nodeStack.pop().acceptVisitor(this);
        }

        assert nodeStack.size() == 1;

        return nodeStack.pop();
    }

    @Override
    public void beforeProject(LogicalFederatedProject relNode) {
        // do nothing
    }

    @Override
    public void afterProject(LogicalFederatedProject relNode) {
        // A project has a single input, whose rebuilt node is on top of the stack.
        FederatedRelNode newInput   = nodeStack.pop();
        FederatedRelNode newRelNode = (FederatedRelNode) relNode.copy(relNode.getTraitSet(),
                Collections.singletonList(newInput));

        // The rule sees a node whose children are already rewritten. It may return a different
        // node, such as the join that replaces a project, and that node is what the parent
        // receives.
        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }

        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void beforeExchange(LogicalExchange relNode) {
        // do nothing
    }

    @Override
    public void afterExchange(LogicalExchange relNode) {
        FederatedRelNode newInput   = nodeStack.pop();
        FederatedRelNode newRelNode = (FederatedRelNode) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }

        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void beforeJoin(LogicalJoin relNode) {
        // do nothing
    }

    @Override
    public void afterJoin(LogicalJoin relNode) {
        // Children are pushed left then right, so the right child is on top. After visiting L' and
        // R', the stack front is R', L', and popping in this order restores the left/right order.
        FederatedRelNode newRightInput = nodeStack.pop();
        FederatedRelNode newLeftInput  = nodeStack.pop();
        FederatedRelNode newRelNode    = (FederatedRelNode) relNode.copy(relNode.getTraitSet(),
                Arrays.asList(newLeftInput, newRightInput));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }

        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void beforeTableFunctionScan(FederatedTableFunctionScan relNode) {
        // do nothing
    }

    @Override
    public void afterTableFunctionScan(FederatedTableFunctionScan relNode) {
        FederatedRelNode[] inputs     = new FederatedRelNode[relNode.getInputs().size()];
        FederatedRelNode   newRelNode;

        // Filling from the last slot undoes the push order. With three inputs A, B, C the front is
        // C, B, A, giving `inputs = [A, B, C]`. A leaf scan with no inputs pops nothing.
        for (int i = inputs.length - 1; i >= 0; i--) {
            inputs[i] = nodeStack.pop();
        }

        newRelNode = (FederatedRelNode) relNode.copy(relNode.getTraitSet(), Arrays.asList(inputs));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }

        nodeStack.addFirst(newRelNode);
    }
}
