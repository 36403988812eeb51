/*
 * Holds the join state of one request node: its conditions, join algorithm, join columns and
 * projected fields, each set through plain setters after construction. getFields merges the
 * right-hand field of every condition with the projected fields and the fields the parent class
 * reports. accept walks the node tree so that a visitor sees each child's result before the node
 * itself.
 */
package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.plan.TreeNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;

/**
 * Holds an Elasticsearch Search Request related to a join.
 *
 */
public class JoinRequestNode extends PlanNodeImpl {
    /**
     * The join conditions.
     */
    private List<JoinConditionBuilder> conditions;
    private JoinQueryBuilder.AlgoType algoType;
    /**
     * A list of field names on which the join will be done
     */
    private String[] onColumns;
    /**
     * A list of fields to be projected
     */
    private List<ProjectField> projectFields;

    public JoinRequestNode(SearchRequest request, TreeNode node, DeweyPath path) {
        super(request, node, path);
    }

    public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public void setOnColumns(String[] on) {
        this.onColumns = on;
    }

    public String[] getOnColumns() {
        return onColumns;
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

    /**
     * Conditions and project fields must both be set before this is called, since neither is
     * checked for null. The set drops a field that appears twice, for example a condition's right
     * field that is also projected.
     */
    @Override
    public Set<ProjectField> getFields() {
        Set<ProjectField> allFields = new HashSet<>();
        conditions.forEach(cond -> allFields.add(new AliasedProjectField(cond.getRightField())));
        allFields.addAll(getProjectFields());
        allFields.addAll(super.getFields());
        return allFields;
    }

    /**
     * preVisit runs before any child is walked, and visit runs last. It gets the children's
     * non-null results in child order, so a visitor can build a result from the bottom of the tree
     * up.
     */
    @Override
    public <R> R accept(NodeVisitor<R> visitor){
        visitor.preVisit(this);
        List<R> list = new ArrayList<>(children.size());
        for (ParserNode child : children) {
            R node = child.accept(visitor);
            if ( node != null) {
                list.add(node);
            }
        }
        return visitor.visit(this, list);
    }
}
