package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.index.query.FieldProjection;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.index.query.ProjectedField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plan node for a join clause. It searches the join's inner request and carries the join
 * conditions and projected fields.
 */
public class JoinNode extends SearchNode {


    private final JoinQueryBuilder.AlgoType algoType;
    private final List<ProjectedField> projectFields;
    private final List<JoinCondition> conditions;

    public JoinNode(JoinQueryBuilder joinQueryBuilder) {
        super(joinQueryBuilder.getSearchRequest(), joinQueryBuilder.getDeweyPath());
        this.algoType = joinQueryBuilder.getAlgoType();
        this.conditions = joinQueryBuilder.getConditions();
        this.projectFields = joinQueryBuilder.getProjectFields();
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public List<JoinCondition> getConditions() {
        return conditions;
    }

    public List<ProjectedField> getProjectFields() {
        return projectFields;
    }

    @Override
    public Set<ProjectedField> getReferencedFields() {
        Set<ProjectedField> allFields = new HashSet<>();
        // The right field of each condition belongs to this node's own search. The super call adds
        // left fields from this node's own child joins.
        conditions.forEach(cond -> allFields.add(new FieldProjection().withField(cond.getRightField())));
        allFields.addAll(projectFields);
        allFields.addAll(super.getReferencedFields());
        return allFields;
    }

    @Override
    public <R> R accept(PlanVisitor<R> visitor) {
        // Pre-order hook, then children in order, then the post-order call, which gets only the
        // non-null child results.
        visitor.visitJoin(this);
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
