/*
 * Visits plan root nodes and registers each node's search target with the planner as a schema. A
 * nested root goes through the same path as a plain root, the list of child results is ignored,
 * and nothing is returned.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.planner.AbstractSirenPlanner;
import io.siren.federate.core.planner.plan.NestedRootNode;
import io.siren.federate.core.planner.plan.PlanNodeVisitor;
import io.siren.federate.core.planner.plan.RootNode;

import java.util.List;

public class SearchNodeVisitor implements PlanNodeVisitor<Void> {
    private final AbstractSirenPlanner planner;

    public SearchNodeVisitor(final AbstractSirenPlanner planner) {
        this.planner = planner;
    }

    @Override
    public Void dispatchRequest(final RootNode node, final List<Void> list) {
        dispatchRequest(node);
        return null;
    }

    @Override
    public Void dispatchRequest(final NestedRootNode node, final List<Void> list) {
        dispatchRequest(node);
        return null;
    }

    /**
     * The schema alias is the node's indices hash and the table alias is its sort key. The
     * projected field list is passed as an array, which is empty when no fields are projected.
     */
    private void dispatchRequest(final RootNode node) {
        final String[] indices = node.getSearchRequest().indices();
        final String schemaAlias = node.getIndicesHash();
        final String tableAlias = node.getSortKey();
        final List<String> projectedFields = node.getProjectedFields();
        final String[] fields = projectedFields.toArray(new String[0]);

        this.planner.registerSchema(schemaAlias, node.getSearchRequest().indicesOptions(), indices, tableAlias, fields);
    }

}
