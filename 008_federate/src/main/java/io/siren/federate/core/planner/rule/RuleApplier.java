/*
 * Rebuilds a plan once per rule, in the order the rules were given, each pass working on the plan
 * the previous pass returned. The visitor does nothing on enter; on leave it pops the already
 * rebuilt inputs of a node from nodeStack, copies the node onto them, lets currentRule replace the
 * copy if it matches, and pushes the result, so after a pass the stack holds just the new root.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalExchange;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.sql.logical.PlanOperator;
import io.siren.federate.core.planner.sql.logical.PlanVisitor;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Objects;

/**
 * Applies a set of rules to a logical plan. The way it works is by iterating over each
 * nodes of the plan in a depth first order.
 * <p>
 * Multiple rules can be applied on the plan. Each rule is applied
 * in one full run of the tree. So for a plan that has 3 rules, we will actually navigate
 * the full plan 3 times.
 */
public class RuleApplier implements PlanVisitor {

    private final PlanRule[] rules;

    private PlanRule currentRule;

    /**
     * pop and addFirst both work at the head, so it acts as a stack whose top is the input rebuilt
     * last.
     */
    private final Deque<PlanNode> nodeStack;

    public RuleApplier(PlanRule... rules) {
        this.rules = Objects.requireNonNull(rules);
        if (rules.length == 0) {
            throw new IllegalArgumentException("There must be at least 1 rule");
        }

        this.nodeStack = new ArrayDeque<>();
    }

    public PlanNode applyRules(PlanNode node) {
        // initialise the stack
        nodeStack.add(node);
        // The root is added once; each pass pops the current root and leaves its rebuilt version
        // as the only entry, which the next rule starts from.
        for (var rule : this.rules) {
            currentRule = rule;
            assert nodeStack.size() == 1;
            var origNode = nodeStack.pop();
            origNode.acceptVisitor(this);
        }
        assert nodeStack.size() == 1;
        return nodeStack.pop();
    }

    @Override
    public void enter(PlanOperator relNode) {

    }

    @Override
    public void leave(PlanOperator relNode) {
        var newInput = nodeStack.pop();
        // The rule sees the copy built on the new inputs, not the original node, so replacements
        // the same rule made lower down are already in place.
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }
        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalExchange relNode) {

    }

    @Override
    public void leave(LogicalExchange relNode) {
        var newInput = nodeStack.pop();
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Collections.singletonList(newInput));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }
        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalJoin relNode) {

    }

    @Override
    public void leave(LogicalJoin relNode) {
        // The right input is left last and so sits on top; e.g. a join over scans A and B leaves
        // the stack as B', A', and the join is rebuilt on (A', B').
        var newRightInput = nodeStack.pop();
        var newLeftInput = nodeStack.pop();
        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Arrays.asList(newLeftInput, newRightInput));

        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }
        nodeStack.addFirst(newRelNode);
    }

    @Override
    public void enter(LogicalTableFunctionScan relNode) {

    }

    @Override
    public void leave(LogicalTableFunctionScan relNode) {
        var inputs = new PlanNode[relNode.getInputs().size()];
        // Inputs are popped from last to first to restore their order; a scan with no inputs pops
        // nothing and is copied with an empty list.
        for (int index = inputs.length - 1; index >= 0; index--) {
            inputs[index] = nodeStack.pop();
        }

        PlanNode newRelNode = (PlanNode) relNode.copy(relNode.getTraitSet(), Arrays.asList(inputs));
        if (currentRule.matches(newRelNode)) {
            newRelNode = currentRule.apply(newRelNode);
        }
        nodeStack.addFirst(newRelNode);
    }
}
