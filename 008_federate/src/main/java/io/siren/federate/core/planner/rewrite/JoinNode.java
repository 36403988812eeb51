package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;

import java.util.ArrayList;
import java.util.List;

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
            child.foldChildren(visitor);
        }
    }
}
