/*
 * Search request node for the right-hand side of a join, built from a `JoinQueryBuilder`. It keeps
 * the join's algorithm type, conditions and extra fields. `collectJoinFields` joins its own
 * right-side fields with the left-side fields that its join children need, and the visitor methods
 * send the node to the join-specific `visit` overload.
 */
package io.siren.federate.core.planner.search2;

import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JoinSearchRequestNode extends SearchRequestNode {
    private final JoinQueryBuilder.AlgoType algoType;
    private final List<Projection> extraFields;
    private final List<JoinCondition> conditions;

    public JoinSearchRequestNode(JoinQueryBuilder joinQueryBuilder) {
        super(joinQueryBuilder.getSearchRequest(), joinQueryBuilder.getDeweyPath());
        algoType = joinQueryBuilder.getAlgoType();
        conditions = joinQueryBuilder.getConditions();
        extraFields = joinQueryBuilder.getExtraFields();
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public List<JoinCondition> getConditions() {
        return conditions;
    }
    public List<Projection> getExtraFields() {
        return extraFields;
    }

    @Override
    public Set<Projection> collectJoinFields() {
        Set<Projection> allFields = new HashSet<>();
        // Each condition adds its right field as an aliased projection. Extra fields and the
        // children's left fields are then added, and the set merges equal projections.
        conditions.forEach(cond -> allFields.add(new AliasedField().alias(cond.getRightField())));
        allFields.addAll(extraFields);
        allFields.addAll(super.collectJoinFields());
        return allFields;
    }

    @Override
    public <R> R accept(CanMatchNodeVisitor<R> visitor) {
        // Children are visited first, their results are collected in child order, and the list is
        // passed to this node's visit.
        List<R> list = new ArrayList<>(children.size());
        for(var child : children) {
            list.add(child.accept(visitor));
        }

        return visitor.visit(this, list);
    }

    @Override
    public void walk(CanMatchNodeVisitor<Void> visitor) {
        // Visits this node first with a null list and then each child with `accept`, so nodes
        // below a child are visited before that child.
        visitor.visit(this, null);
        for(var child : children) {
            child.accept(visitor);
        }
    }
}
