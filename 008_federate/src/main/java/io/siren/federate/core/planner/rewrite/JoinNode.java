package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The node of a join: the search of the joined indices, with the conditions of the join and the
 * names of the aggregations the join sits in, outermost first.
 */
public class JoinNode extends SearchRequestNode {

    private final JoinQueryBuilder joinQueryBuilder;
    private final List<String> aggPath;

    public JoinNode(JoinQueryBuilder joinQueryBuilder, List<String> aggPath) {
        super(joinQueryBuilder.getSearchRequest(), joinQueryBuilder.getDeweyPath());
        this.joinQueryBuilder = joinQueryBuilder;
        this.aggPath = aggPath;
    }

    public JoinQueryBuilder getJoinQueryBuilder() {
        return joinQueryBuilder;
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return joinQueryBuilder.getAlgoType();
    }

    public List<JoinConditionBuilder> getConditions() {
        return joinQueryBuilder.getConditions();
    }

    public List<String> getAggPath() {
        return aggPath;
    }

    /**
     * The fields the join projects from its search.
     */
    public List<ProjectField> getJoinFields() {
        return joinQueryBuilder.getProjectedFields();
    }

    /**
     * The fields the search of the join reads: the right field of each of its conditions and the
     * fields it projects, under their own names (the join gives them their aliases), with the
     * left fields of its own joins.
     */
    @Override
    public Set<ProjectField> collectJoinFields() {
        Set<ProjectField> fields = new HashSet<>();
        getConditions().forEach(condition -> fields.add(new AliasedProjectField(condition.getRightField())));
        getJoinFields().forEach(field -> fields.add(field instanceof AliasedProjectField ? new AliasedProjectField(field.getName()) : field));
        fields.addAll(super.collectJoinFields());
        return fields;
    }

    /**
     * The path of the join, read from its query: the parser numbers a join when it leaves it,
     * after this node was made.
     */
    @Override
    public DeweyPath getDeweyPath() {
        return joinQueryBuilder.getDeweyPath();
    }

    @Override
    public String getDeweyPathString() {
        return getDeweyPath().toString();
    }

    @Override
    public <R> R foldChildren(PlanVisitor<R> visitor) {
        List<R> list = new ArrayList<>(children.size());
        for (PlanNode child : children) {
            list.add(child.foldChildren(visitor));
        }
        return visitor.visit(this, list);
    }

    @Override
    public void accept(PlanVisitor<Void> visitor) {
        visitor.visit(this, null);
        for (PlanNode child : children) {
            child.accept(visitor);
        }
    }
}
