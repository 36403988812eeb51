package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.index.query.ProjectedField;
import io.siren.federate.core.index.query.AliasedField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.Condition;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Join settings are filled in after construction and stay null until their setters run.
 */
public abstract class JoinRequestNode extends IndexedSearchNode {

    private JoinQueryBuilder.AlgoType algoType;
    private String[] onFields;
    private List<ProjectedField> projectFields;
    private List<Condition> conditions;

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

    public void setProjectFields(List<ProjectedField> projectFields) {
        this.projectFields = projectFields;
    }

    public List<ProjectedField> getProjectFields() {
        return projectFields;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public Set<ProjectedField> getReferencedFields() {
        // Conditions and project fields must be set before this is called, or a
        // NullPointerException follows. Each condition field is added without an alias, and
        // duplicates with project fields or the inherited referenced fields collapse by equals.
        Set<ProjectedField> allFields = new HashSet<>();
        conditions.forEach(cond -> {
            allFields.add(new AliasedField().setField(cond.getField()));
        });
        allFields.addAll(getProjectFields());
        allFields.addAll(super.getReferencedFields());
        return allFields;
    }
}
