/*
 * A plan node for one join clause. It takes the inner search request, dewey path, algorithm,
 * conditions and projected fields from the join query builder. Its referenced fields join the
 * right side of its own conditions, its projections and the fields SearchNode gathers from child
 * joins. Visiting calls the visitor's pre-hook, then the children, then the combining visitJoin.
 */
package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.ProjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JoinNode extends SearchNode {


    private final JoinQueryBuilder.AlgoType algoType;
    private final List<ProjectField> projectFields;
    private final List<JoinConditionBuilder> conditions;

    public JoinNode(JoinQueryBuilder joinQueryBuilder) {
        super(joinQueryBuilder.getSearchRequest(), joinQueryBuilder.getDeweyPath());
        this.algoType = joinQueryBuilder.getAlgoType();
        this.conditions = joinQueryBuilder.getConditions();
        this.projectFields = joinQueryBuilder.getProjectedFields();
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public List<JoinConditionBuilder> getConditions() {
        return conditions;
    }

    public List<ProjectField> getProjectFields() {
        return projectFields;
    }

    @Override
    public Set<ProjectField> getReferencedFields() {
        Set<ProjectField> allFields = new HashSet<>();
        // Right fields of this join's own conditions belong to this node, while super adds the
        // left fields of the conditions of child joins.
        conditions.forEach(cond -> allFields.add(new AliasedProjectField(cond.getRightField())));
        allFields.addAll(projectFields);
        allFields.addAll(super.getReferencedFields());
        return allFields;
    }

    @Override
    public <R> R accept(PlanVisitor<R> visitor) {
        visitor.visitJoin(this);
        // Null child results are dropped, so the list can be shorter than the children list.
        List<R> list = new ArrayList<>(children.size());
        for (PlanNode child : children) {
            R node = child.accept(visitor);
            if (node != null) {
                list.add(node);
            }
        }
        return visitor.visitJoin(this, list);
    }
}
