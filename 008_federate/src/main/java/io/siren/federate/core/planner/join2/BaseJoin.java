/*
 * Common base for the Siren join nodes: it fixes their trait set to the Siren convention and turns
 * an equi-join condition into field names and statistics. The condition is either a single
 * equality of two input references or a call whose operands are such equalities, and the field
 * helpers pick the equality at a given position from it. leftCardinality, rightCardinality and
 * estimateCardinality pass those names to StatisticsMetadata, and the subclasses' cost methods
 * build on them.
 */
package io.siren.federate.core.planner.join2;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;

import io.siren.federate.core.planner.statistics.StatisticsMetadata;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public abstract class BaseJoin extends Join {

    protected BaseJoin(final RelOptCluster cluster,
                      final RelNode left,
                      final RelNode right,
                      final RexNode condition,
                      final JoinRelType joinType) {
        // Every subclass lands in the Siren convention with no correlation variables, whatever
        // traits the caller had.
        super(cluster, cluster.traitSetOf(SirenConvention.CONVENTION), left, right, condition, ImmutableSet.<CorrelationId>of(), joinType);
    }

    public String leftFieldName(final int position) {
        RexCall condition = (RexCall) getCondition();

        // For a conjunction such as AND(=($0,$5), =($1,$6)) this steps into the equality at
        // position. For a single =($2,$7) the operands are input references, so the whole call is
        // used whatever position is, giving left field index 2.
        if (condition.getOperands().get(position) instanceof RexCall) {
            condition = (RexCall) condition.getOperands().get(position);
        }

        return getLeft().getRowType().getFieldNames().get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    public String rightFieldName(final int position) {
        RexCall condition = (RexCall) getCondition();

        // With a left row type of four fields, =($1,$6) gives index 6 − 4 = 2 among the right
        // input's field names.
        if (condition.getOperands().get(position) instanceof RexCall) {
            condition = (RexCall) condition.getOperands().get(position);
        }

        // the right operand indexes the joined row type, so the left fields come first
        return getRight().getRowType().getFieldNames().get(((RexInputRef) condition.getOperands().get(1)).getIndex() - getLeft().getRowType().getFieldList().size());
    }

    public double leftCardinality(StatisticsMetadata mq, final int position) {
        return mq.getCardinality(this.getLeft(), leftFieldName(position));
    }

    public double rightCardinality(StatisticsMetadata mq, final int position) {
        return mq.getCardinality(this.getRight(), rightFieldName(position));
    }

    public double estimateCardinality(StatisticsMetadata mq) {
        // Only the first operand is inspected to tell a conjunction of equalities from a single
        // equality.
        final RexNode rexNode = ((RexCall) getCondition()).getOperands().get(0);

        if (rexNode instanceof RexCall) {
            final List<RelDataTypeField> relDataTypeFields = getRight().getRowType().getFieldList();
            final int leftFieldCount = getLeft().getRowType().getFieldCount();
            // The base count is the right input's total hits on _id, which is then scaled by how
            // many values each right join field has per document on average.
            final double totalHits = mq.getTotalHits(getRight(), "_id", Collections.emptySet(), true);
            final double mulAvgValues = ((RexCall) getCondition()).getOperands()
                    .stream()
                    .mapToDouble(operand -> {
                        final RexCall call = (RexCall) operand;
                        final List<RexNode> operands = call.getOperands();
                        final int rightFieldIndex = ((RexInputRef) operands.get(1)).getIndex();
                        // The index refers to the join's own row type, where right fields
                        // follow the left ones, so it is shifted onto the right input.
                        final String rightField = relDataTypeFields.get(rightFieldIndex - leftFieldCount).getName();

                        return mq.getAverageValueCount(getRight(), rightField);
                    })
                    .reduce(1d, (a, b) -> a * b);

            return totalHits * mulAvgValues;
        } else if (rexNode instanceof RexInputRef) {
            // A single equality falls back to the cardinality of the right field itself.
            return rightCardinality(mq, 0);
        }

        // Any other first operand, such as a literal, is rejected.
        throw new IllegalArgumentException("Unexpected RexNode type: " + rexNode.getClass().getSimpleName());
    }
}
