/*
 * Base for join nodes in the parsed plan, holding the join algorithm, join-on fields, projected
 * fields and join conditions. PlanBuilder fills these through setters after construction.
 * getReferencedFields merges them with the fields the parent node references.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;

public abstract class JoinRequestNode extends IndexedSearchNode {

    private JoinQueryBuilder.AlgoType algoType;
    /**
     * Settable join settings; none are given by the constructor, so they stay null until
     * PlanBuilder or other callers set them.
     */
    private String[] onFields;
    private List<ProjectField> projectFields;
    private List<JoinConditionBuilder> conditions;

    public JoinRequestNode(SearchRequest searchRequest, QueryPlan expressions, DeweyPath deweyPath) {
        super(searchRequest, expressions, deweyPath);
    }

    public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public void setOnFields(String[] on) {
        this.onFields = on;
    }

    public String[] getOnFields() {
        return onFields;
    }

    public void setProjectFields(List<ProjectField> projectFields) {
        this.projectFields = projectFields;
    }

    public List<ProjectField> getProjectFields() {
        return projectFields;
    }

    public void setConditions(List<JoinConditionBuilder> conditions) {
        this.conditions = conditions;
    }

    public List<JoinConditionBuilder> getConditions() {
        return conditions;
    }

    @Override
    public Set<ProjectField> getReferencedFields() {
        Set<ProjectField> allFields = new HashSet<>();
        conditions.forEach(cond -> {
            // Only the right-hand field of each condition is added, wrapped as an aliased project
            // field.
            allFields.add(new AliasedProjectField(cond.getRightField()));
        });
        allFields.addAll(getProjectFields());
        // Results are gathered in a set, so a field named both in a condition and in the
        // projection appears once.
        allFields.addAll(super.getReferencedFields());
        return allFields;
    }
}
