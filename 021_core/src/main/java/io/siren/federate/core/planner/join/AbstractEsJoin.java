/*
 * Base class for Elasticsearch join relations: it puts every join in EsConvention with no
 * variables set, reads join field names out of the condition, and turns them into row-count
 * estimates through MetadataQuery. The condition is either one comparison between two input
 * references or a call whose operands are such comparisons. In each comparison, operand 0 refers
 * to the left row type and operand 1 refers to the combined row type.
 */
package io.siren.federate.core.planner.join;

import com.google.common.collect.ImmutableSet;

import io.siren.federate.core.planner.statistics.MetadataQuery;

import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * Abstract base class for Elasticsearch implementations of {@link Join}.
 */
public abstract class AbstractEsJoin extends Join {
    /**
     * Whatever trait set a caller holds, the join is always built in EsConvention.
     */
    protected AbstractEsJoin(
        RelOptCluster cluster,
        RelNode left,
        RelNode right,
        RexNode condition,
        JoinRelType joinType
    ) {
        super(
            cluster,
            cluster.traitSetOf(EsConvention.CONVENTION),
            left,
            right,
            condition,
            ImmutableSet.of(),
            joinType
        );
    }

    /**
     * When the operand at the given position is itself a call, as in a conjunction, that nested
     * comparison is used; otherwise the top comparison is used. Example: with condition =($1, $5),
     * position 0 is an input reference, so the top call is kept and the left field at index 1 is
     * returned.
     */
    public String getLeftFieldName(int position) {
        RexCall condition;
        condition = (RexCall) getCondition();
        if (condition.getOperands().get(position) instanceof RexCall) {
            condition = (RexCall) condition.getOperands().get(position);
        }
        return getLeft().getRowType()
            .getFieldNames()
            .get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    /**
     * With the same example and 3 left fields, the right index is 5 minus 3, which gives 2, the
     * third right field.
     */
    public String getRightFieldName(int position) {
        RexCall condition;
        condition = (RexCall) getCondition();
        if (condition.getOperands().get(position) instanceof RexCall) {
            condition = (RexCall) condition.getOperands().get(position);
        }
        // right-side references are offset by the number of left fields
        return getRight().getRowType()
            .getFieldNames()
            .get(
                ((RexInputRef) condition.getOperands().get(1)).getIndex()
                    - getLeft().getRowType().getFieldList().size()
            );
    }

    /**
     * The cardinality of the join field stands in for the row count of that side.
     */
    public double estimateLeftRowCount(MetadataQuery mq, int position) {
        return mq.getFieldCardinality(getLeft(), getLeftFieldName(position));
    }

    public double estimateRightRowCount(MetadataQuery mq, int position) {
        return mq.getFieldCardinality(getRight(), getRightFieldName(position));
    }

    /**
     * The estimate is chosen by the first operand of the first child expression. If that operand
     * is a call, the condition is treated as several comparisons. The estimate is then the right
     * side's total hits on _id times the product of the average value counts of each right join
     * field. For example, 1000 hits with averages 2 and 3 gives 6000. A single input reference
     * falls back to the cardinality of the right field at position 0, and anything else throws.
     */
    public double estimateRowCount(final MetadataQuery mq) {
        RexNode rexNode = (RexNode) ((RexCall) getChildExps().get(0)).getOperands().get(0);
        if (rexNode instanceof RexCall) {
            List<RelDataTypeField> relDataTypeFields = getRight().getRowType().getFieldList();
            int leftFieldCount = getLeft().getRowType().getFieldCount();
            double totalHits = mq.getTotalHits(getRight(), "_id", Collections.emptySet(), true);
            // The product starts from 1, so a condition with no operands leaves total hits
            // unchanged.
            double mulAvgValues =
                ((RexCall) getCondition())
                    .getOperands()
                    .stream()
                    .mapToDouble(
                        operand -> {
                            // Each operand of the condition must be a call whose operand 1 is an
                            // input reference, otherwise these casts throw.
                            RexCall call = (RexCall) operand;
                            List<RexNode> operands = call.getOperands();
                            // This index points into the join's row type, which is left fields
                            // followed by right fields, so it is shifted onto the right input.
                            int rightFieldIndex = ((RexInputRef) operands.get(1)).getIndex();
                            String rightField = relDataTypeFields.get(rightFieldIndex - leftFieldCount).getName();
                            return mq.getAverageValueCount(getRight(), rightField);
                        }
                    )
                    .reduce(1d, (a, b) -> a * b);
            return totalHits * mulAvgValues;
        } else if (rexNode instanceof RexInputRef) {
            return estimateRightRowCount(mq, 0);
        } else {
            throw new IllegalArgumentException(
                "Unexpected RexNode type: " + rexNode.getClass().getSimpleName()
            );
        }
    }
}
