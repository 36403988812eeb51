/*
 * Logical join node in the Calcite plan that carries extra planning state: a Dewey path, a join
 * algorithm type, and flags for semi versus inner join and for joins on several conditions. The
 * state is set through setters after create, and copy carries it over, so planner rewrites keep
 * it. Its signature combines its output column names with the scan signatures of both inputs.
 * Visitor traversal goes left then right, between beforeJoin and afterJoin. The key accessors read
 * field names out of a single equality-style condition.
 */
package io.siren.federate.core.planner.aqp.logical;

import com.google.common.collect.ImmutableSet;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.io.IOException;
import java.util.Objects;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentBuilder;

public class LogicalJoin extends Join implements FederatedRelNode
{

    private DeweyPath deweyPath;

    private JoinQueryBuilder.AlgoType algoType;

    /**
     * False means the join counts as an inner join, see isInnerJoin.
     */
    private boolean semiJoin;

    private boolean multiConditionalJoin;

    private LogicalJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        super(cluster, cluster.traitSetOf(Convention.NONE), left, right, condition, ImmutableSet.of(), joinType);
    }

    /**
     * Replaces the row type that Calcite would derive. copy uses this to pass the row type on
     * unchanged.
     */
    public void setRowType(RelDataType rowType) {
         this.rowType = rowType;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Always reports infinite cost, so under cost-based planning any alternative with a finite
        // cost ranks cheaper than this logical node.
        return planner.getCostFactory().makeInfiniteCost();
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // semiJoinDone is ignored. The flags, Dewey path and row type are copied onto the new node
        // so that they survive planner rewrites.
        assert traitSet.containsIfApplicable(Convention.NONE);

        LogicalJoin join = new LogicalJoin(getCluster(), left, right, conditionExpr, joinType);

        join.setAlgoType(algoType);
        join.setSemiJoin(semiJoin);
        join.setMultiConditionalJoin(multiConditionalJoin);
        join.setDeweyPath(deweyPath);
        // The row type is copied even when the new inputs differ, so it is not recomputed from
        // them.
        join.setRowType(this.rowType);

        return join;
    }

    public static LogicalJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {

        // The cluster is taken from the left input.
        final RelOptCluster cluster = left.getCluster();

        return new LogicalJoin(cluster, left, right, condition, joinType);
    }

    @Override
    public LogicalDataSignature getSignature() {

        // Column names come from this node's row type, which may be the one given through
        // setRowType.
        final String[] projectedFields = this.getRowType().getFieldNames().toArray(new String[0]);

        // Both inputs must return a TableFunctionSignature, otherwise the cast throws
        // ClassCastException.
        return new JoinSignature(projectedFields,
            (FederatedTableFunctionScan.TableFunctionSignature) ((FederatedRelNode) getLeft()).getSignature(),
            (FederatedTableFunctionScan.TableFunctionSignature) ((FederatedRelNode) getRight()).getSignature());
    }

    public DeweyPath getDeweyPath()
    {
        return deweyPath;
    }

    public void setDeweyPath(final DeweyPath deweyPath)
    {
        this.deweyPath = deweyPath;
    }

    public boolean isSemiJoin()
    {
        return semiJoin;
    }

    public boolean isMultiConditionalJoin()
    {
        return multiConditionalJoin;
    }

    public boolean isInnerJoin()
    {
        // Only two kinds exist here: any join not flagged as semi counts as inner, whatever its
        // JoinRelType.
        return !semiJoin;
    }

    public void setSemiJoin(final boolean semiJoin)
    {
        this.semiJoin = semiJoin;
    }

    public void setMultiConditionalJoin(final boolean multiConditionalJoin)
    {
        this.multiConditionalJoin = multiConditionalJoin;
    }

    public JoinQueryBuilder.AlgoType getAlgoType()
    {
        return algoType;
    }

    public void setAlgoType(final JoinQueryBuilder.AlgoType algoType)
    {
        this.algoType = algoType;
    }

    /**
     * Accessor for the left key of a join in a single conditional join
     *
     * @throws AssertionError if the join is configured as a multi conditional join
     *
     * @return left key
     */
    public String getLeftKey() {

        assert ! multiConditionalJoin : "Accessor not supported for a multi conditional join";

        // The condition must be a call whose first operand is an input reference into the left
        // input. Its index maps directly to a left field name. Example: with =($1, $5) and four
        // left fields, the left key is the left field at index 1.
        RexCall condition = (RexCall) this.getCondition();

        return this.getLeft().getRowType()
            .getFieldNames()
            .get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    /**
     * Accessor for the right key of a join in a single conditional join
     *
     * @throws AssertionError if the join is configured as a multi conditional join
     *
     * @return right key
     */
    public String getRightKey() {

        assert ! multiConditionalJoin : "Accessor not supported for a multi conditional join";

        // The second operand must be an input reference. Right-side references are numbered after
        // all left fields.
        RexCall condition = (RexCall) this.getCondition();

        return this.getRight().getRowType()
                    .getFieldNames()
                    .get(((RexInputRef) condition.getOperands().get(1)).getIndex() - this.getLeft().getRowType().getFieldCount());
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {

        // Adds the planning state to the explain output, so plans that differ only in these values
        // print differently.
        return super.explainTerms(pw)
            .item("deweyPath", this.deweyPath)
            .item("algoType", this.algoType)
            .item("semiJoin", this.semiJoin)
            .item("multiConditionalJoin", this.multiConditionalJoin);
    }

    @Override
    public void acceptVisitor(FederatedRelVisitor logicalVisitor) {
        logicalVisitor.beforeJoin(this);

        ((FederatedRelNode)this.left).acceptVisitor(logicalVisitor);
        ((FederatedRelNode)this.right).acceptVisitor(logicalVisitor);

        logicalVisitor.afterJoin(this);
    }

    @Override
    public String toString()
    {
        return String.format("LogicalJoin [%s][%s][%s][multiConditionalJoin=%s]", deweyPath, algoType, semiJoin ? "semiJoin" : "innerJoin", multiConditionalJoin);
    }

    /**
     * Signature of a join: the sorted output columns plus the scan signatures of the left and
     * right inputs, which are compared, hashed, serialized and printed in that order.
     */
    public static final class JoinSignature extends LogicalDataSignature {

        public static final String NAME = "logical_join_signature";

        private final FederatedTableFunctionScan.TableFunctionSignature leftSide;
        private final FederatedTableFunctionScan.TableFunctionSignature rightSide;

        public JoinSignature(final String[] columns,
                             final FederatedTableFunctionScan.TableFunctionSignature left,
                             final FederatedTableFunctionScan.TableFunctionSignature right) {
            super(columns);
            this.leftSide = left;
            this.rightSide = right;
        }

        public JoinSignature(StreamInput in) throws IOException {
            super(in);

            // The read order must match writeTo: base columns first, then left, then right.
            this.leftSide = new FederatedTableFunctionScan.TableFunctionSignature(in);
            this.rightSide = new FederatedTableFunctionScan.TableFunctionSignature(in);
        }

        public FederatedTableFunctionScan.TableFunctionSignature getLeft2() {
            return leftSide;
        }

        public FederatedTableFunctionScan.TableFunctionSignature getRight2() {
            return rightSide;
        }

        @Override
        public boolean equals(Object other) {

            // The base check already rejects other writeable names. The instanceof below also
            // rejects a different subclass that reports the same name, before the cast.
            if (!super.equals(other)) {
                return false;
            }

            if (!(other instanceof JoinSignature)) {
                return false;
            }

            final JoinSignature that = (JoinSignature) other;

            return Objects.equals(this.leftSide, that.leftSide) &&
                    Objects.equals(this.rightSide, that.rightSide);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Mixes the base hash with both sides using the usual 31 multiplier, so signatures
            // that are equal also hash equal.
            hashcode = 31 * hashcode + Objects.hash(leftSide, rightSide);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {

            super.writeTo(out);

            // A null side throws NullPointerException here, although equals and hashCode accept
            // nulls.
            this.leftSide.writeTo(out);
            this.rightSide.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Writes the columns array, then left and right as nested objects, into whatever
            // object the caller has open.
            super.toXContent(builder, params);

            builder.startObject("left");
            this.leftSide.toXContent(builder, params);
            builder.endObject();

            builder.startObject("right");
            this.rightSide.toXContent(builder, params);
            builder.endObject();

            return builder;
        }

        @Override
        public String getWriteableName() {
            return NAME;
        }


    }
}
