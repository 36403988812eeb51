/*
 * Visitor that gathers into a set the data ids of every JoinBaseQueryBuilder operand it visits, so
 * a repeated id appears once. Other operands are ignored, and each node is returned unchanged, so
 * the expression is left as it was. getJobIds returns the live set, not a copy.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.index.query.JoinBaseQueryBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.rewrite.ExpressionVisitor;
import io.siren.federate.core.planner.rewrite.QueryOperand;

import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.index.query.QueryBuilder;

public class JobIdCollector implements ExpressionVisitor {

    private final Set<DataId> jobIds = new HashSet<>();

    public Set<DataId> getJobIds() {
        return jobIds;
    }

    @Override
    public <O extends QueryBuilder> QueryOperand<O> visit(QueryOperand<O> treeNode) {
        if (treeNode.getOperand() instanceof JoinBaseQueryBuilder) {
            JoinBaseQueryBuilder<?> dataQueryBuilder = (JoinBaseQueryBuilder<?>) treeNode.getOperand();
            jobIds.add(dataQueryBuilder.getDataId());
        }

        return treeNode;
    }

}
