package io.siren.federate.core.planner.aqp.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeRewriter;
import io.siren.federate.core.planner.aqp.expr.LeafNode;
import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.parser.QueryVisitor;
import io.siren.federate.core.support.NullStreamOutput;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * A {@link PlanRule} that checks the {@link QueryBuilder query} executed by the
 *   scan below a singleton exchange for join queries nested in has_parent or has_child queries.
 *
 */
public class HasParentChildRule implements PlanRule {

    public static final HasParentChildRule INSTANCE = new HasParentChildRule();

    /**
     * One visitor, and through it one listener with no state, is shared by every call to apply on
     * this instance.
     */
    private final HasParentChildVisitor visitor = new HasParentChildVisitor();

    @Override
    public boolean matches(FederatedRelNode node) {
        return isSingletonExchange(node);
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        // Relies on matches: the first input of a singleton exchange is expected to be a
        // FederatedTableFunctionScan, otherwise this cast throws.
        var scan = (FederatedTableFunctionScan) node.getInput(0);

        //visits the expression tree to check for join queries nested in has_parent and has_child queries.
        scan.getCallNode().getExpressionTree().accept(this.visitor);
        return node;
    }

    /**
     * Visits the expression nodes in order to extract the query builder
     *   and apply a {@link NestedQueryListener}.
     */
    private static class HasParentChildVisitor implements ExpressionTreeRewriter {

        private final NestedQueryListener listener = new NestedQueryListener();

        @Override
        public <O extends QueryBuilder> LeafNode<O> visitLeaf(LeafNode<O> treeNode) {
            var queryBuilder = treeNode.getQueryBuilder();

            // Checking if the query is of type has_parent or has_child
            if (queryBuilder.getName().equals("has_parent") ||
                queryBuilder.getName().equals("has_child")) {
                this.listener.visitQuery(queryBuilder);
            }
            return treeNode;
        }
    }

    /**
     * Intercepts the serialization of has_parent and has_child queries in order to
     *   visit the queries nested in them, and fails whenever a join query is found.
     */
    private static class NestedQueryListener implements QueryVisitor {

        @Override
        public void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            throw new UnsupportedOperationException("A join query in a has_parent or has_child query is currently not supported");
        }

        @Override
        public void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
            interceptQuery(hasParentQueryBuilder);
        }

        @Override
        public void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
            interceptQuery(hasChildQueryBuilder);
        }

        /**
         * Serializes the {@link QueryBuilder} and visits each nested query
         *   written during the serialization.
         *
         * @param queryBuilder the query to inspect
         */
        private void interceptQuery(QueryBuilder queryBuilder) {
            try {
                // Serializes into a NullStreamOutput only to observe the calls made: every named
                // writeable the builder writes is handed to visitQuery.
                queryBuilder.writeTo(new NullStreamOutput() {
                    @Override
                    public void writeNamedWriteable(NamedWriteable namedWriteable) {
                        // Every named writeable written during serialization is assumed to be a
                        // QueryBuilder; any other kind makes this cast throw ClassCastException.
                        visitQuery((QueryBuilder) namedWriteable);
                    }
                });
            } catch(IOException ioException) {
                // writeTo declares IOException, so it is rethrown unchecked to keep the visitor
                // callbacks free of checked exceptions.
                throw new ElasticsearchException(
                        "An I/O exception occurred while trying to intercept a call during the serialization.",
                        ioException
                );
            }
        }
    }
}
