/*
 * Rejects a search whose has_parent or has_child query contains a join query. apply runs
 * ParentChildTreeVisitor over the expression tree of the scan under a singleton exchange; each
 * leaf whose query is named has_parent or has_child goes to ParentChildQueryVisitor, which
 * serializes that query through a NullStreamOutput whose writeNamedWriteable is overridden to
 * visit nested queries instead of writing them. Reaching visitJoinQuery throws
 * UnsupportedOperationException.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.QueryTreeVisitor;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;
import io.siren.federate.core.planner.plan.QueryOperandNode;
import io.siren.federate.core.planner.plan.TreeVisitor;
import io.siren.federate.core.support.NullStreamOutput;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.QueryBuilder;

public class ParentChildQueryRule implements PlanRule {

    public static final ParentChildQueryRule INSTANCE = new ParentChildQueryRule();

    /**
     * One visitor instance serves every apply call of this rule; neither visitor class holds any
     * field but the nested query visitor, so nothing carries over between plans.
     */
    private final ParentChildTreeVisitor visitor = new ParentChildTreeVisitor();

    @Override
    public boolean matches(PlanNode node) {
        return isSingleton(node);
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var scan = (LogicalTableFunctionScan) node.getInput(0);
        scan.getRexSearchRequest()
                .getExpressionTree()
                .accept(visitor);
        return node;
    }

    private static class ParentChildTreeVisitor implements TreeVisitor {

        private final ParentChildQueryVisitor queryVisitor = new ParentChildQueryVisitor();

        @Override
        public <O extends QueryBuilder> QueryOperandNode<O> visitLeaf(QueryOperandNode<O> treeNode) {
            QueryBuilder queryBuilder = treeNode.getOperand();
            // Other leaf queries are not inspected, so a join query is only rejected inside one of
            // these two queries, e.g. a leaf that is itself a join query passes this rule.
            if (queryBuilder.getName().equals("has_parent") || queryBuilder.getName().equals("has_child")) {
                queryVisitor.visitQuery(queryBuilder);
            }
            return treeNode;
        }
    }

    private static class ParentChildQueryVisitor implements QueryTreeVisitor {

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            throw new UnsupportedOperationException("A join query in a has_parent or has_child query is currently not " +
                    "supported");
        }

        @Override
        public void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
            visitInnerQueries(hasParentQueryBuilder);
        }

        @Override
        public void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
            visitInnerQueries(hasChildQueryBuilder);
        }

        // serializes the query to intercept and visit the queries nested in it
        private void visitInnerQueries(QueryBuilder queryBuilder) {
            try {
                // Nested queries reach the stream through writeNamedWriteable; the override passes
                // each one to visitQuery rather than writing it.
                queryBuilder.writeTo(new NullStreamOutput() {
                    @Override
                    public void writeNamedWriteable(NamedWriteable namedWriteable) {
                        visitQuery((QueryBuilder) namedWriteable);
                    }
                });
            } catch (IOException e) {
                // An IOException from this serialization is rethrown unchecked as an
                // ElasticsearchException carrying the cause.
                throw new ElasticsearchException("An I/O exception occurred while trying to intercept a call during " +
                        "the serialization.", e);
            }
        }
    }
}
