/*
 * Defines the planner's logical join node between two inputs, together with the signature that
 * identifies what the join produces. Rules set the algorithm type, the semi-join flag and the
 * Dewey path after the node is created. copy carries all three, plus the row type, so they survive
 * rewrites. The signature combines the join's projected columns with the signatures of both
 * inputs. The join fields are read from a condition whose two operands are input references into
 * the concatenated left and right rows, and acceptVisitor visits the node before and after its two
 * inputs.
 */
package io.siren.federate.core.planner.sql.logical;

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

/**
 * Logical join between 2 sql tables.
 */
public class LogicalJoin extends Join implements PlanNode {
    /**
     * Position of this join in the plan tree. It is null until set, and explainTerms and toString
     * show it as it stands.
     */
    private DeweyPath deweyPath;
    private JoinQueryBuilder.AlgoType algoType;
    private boolean semiJoin;

    /**
     * Creates a Join.
     */
    private LogicalJoin(RelOptCluster cluster, RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        // Created with no hints and the NONE convention; copy asserts that the trait set still
        // carries this convention.
        super(cluster, cluster.traitSetOf(Convention.NONE), left, right, condition, ImmutableSet.of(),
                joinType);
    }

    /**
     * Modify the row type of this Join.
     *
     * @param rowType new row type.
     */
    public void setRowType(RelDataType rowType) {
        // Replaces the row type that Calcite derived from the inputs; copy relies on this so that
        // a row type changed by a rule is kept.
        this.rowType = rowType;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Reports infinite cost, so a cost-based planner never prefers this logical node over an
        // alternative with a finite cost.
        return planner.getCostFactory().makeInfiniteCost();
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        // semiJoinDone is ignored
        assert traitSet.containsIfApplicable(Convention.NONE);
        // A fresh node has none of the rule-set fields, so each one is copied explicitly; leaving
        // one out would drop it on every rewrite that copies the join.
        LogicalJoin join = new LogicalJoin(getCluster(), left, right, conditionExpr, joinType);
        join.setAlgoType(algoType);
        join.setSemiJoin(semiJoin);
        join.setDeweyPath(deweyPath);
        join.setRowType(rowType);
        return join;
    }

    /**
     * Creates a LogicalJoin.
     */
    public static LogicalJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        // The new node is placed in the cluster of its left input.
        final RelOptCluster cluster = left.getCluster();
        return new LogicalJoin(cluster, left, right, condition, joinType);
    }

    @Override
    public PlanSignature getSignature() {
        // Both inputs must be plan nodes whose signatures are table function signatures; any other
        // input fails here with a ClassCastException.
        final String[] projectedFields = getRowType().getFieldNames()
                .toArray(new String[0]);
        return new JoinSignature(projectedFields,
                (LogicalTableFunctionScan.TableFunctionSignature) ((PlanNode) getLeft()).getSignature(),
                (LogicalTableFunctionScan.TableFunctionSignature) ((PlanNode) getRight()).getSignature());
    }

    public DeweyPath getDeweyPath() {
        return deweyPath;
    }

    public void setDeweyPath(DeweyPath deweyPath) {
        this.deweyPath = deweyPath;
    }

    public boolean isSemiJoin() {
        return semiJoin;
    }

    public boolean isInnerJoin() {
        // The two kinds exclude each other: any join that is not a semi join counts as inner.
        return !semiJoin;
    }

    public void setSemiJoin(boolean semiJoin) {
        this.semiJoin = semiJoin;
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
        this.algoType = algoType;
    }

    /**
     * Once an algorithm is chosen, the stage of this join produces data identified by a physical
     * signature, which the stage reading it needs.
     */
    public boolean requiresDataSignatures() {
        // A null algorithm type means no algorithm has been chosen yet.
        return algoType != null;
    }

    public String getLeftJoinField() {
        // The condition must be a call whose first operand references a left field; that
        // reference's index points directly into the left row type.
        RexCall condition = (RexCall) getCondition();
        return getLeft().getRowType().getFieldNames()
                .get(((RexInputRef) condition.getOperands().get(0)).getIndex());
    }

    public String getRightJoinField() {
        // Example: with three left fields and a right operand index of 4, the right field at index
        // 1 is returned.
        RexCall condition = (RexCall) getCondition();
        // the right operand indexes the concatenated left and right row types
        return getRight().getRowType().getFieldNames()
                .get(((RexInputRef) condition.getOperands().get(1)).getIndex() - getLeft().getRowType().getFieldCount());
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        return super.explainTerms(pw)
                .item("deweyPath", deweyPath)
                .item("algoType", algoType)
                .item("semiJoin", semiJoin);
    }

    @Override
    public void acceptVisitor(PlanVisitor visitor) {
        // Visit order is enter, left subtree, right subtree, leave; both inputs must implement
        // PlanNode or the cast fails.
        visitor.enter(this);
        ((PlanNode) left).acceptVisitor(visitor);
        ((PlanNode) right).acceptVisitor(visitor);
        visitor.leave(this);
    }

    @Override
    public String toString() {
        // Renders as, for example, LogicalJoin [path][algo][semiJoin], with null shown for any
        // field not yet set.
        return String.format("LogicalJoin [%s][%s][%s]", deweyPath, algoType, semiJoin? "semiJoin":"innerJoin");
    }

    /**
     * Identifies a join by its sorted projected columns and the signatures of both inputs. Two
     * joins with the same columns over equally signed inputs compare equal.
     */
    public static final class JoinSignature extends PlanSignature {
        public static final String JOIN_SIGNATURE_NAME = "logical_join_signature";
        private final LogicalTableFunctionScan.TableFunctionSignature leftInput;
        private final LogicalTableFunctionScan.TableFunctionSignature rightInput;

        public JoinSignature(String[] columns, LogicalTableFunctionScan.TableFunctionSignature leftInput, LogicalTableFunctionScan.TableFunctionSignature rightInput) {
            super(columns);
            this.leftInput = leftInput;
            this.rightInput = rightInput;
        }

        public JoinSignature(StreamInput in) throws IOException {
            super(in);
            // Inputs are read in the order writeTo writes them, left then right, after the columns
            // read by the parent constructor.
            this.leftInput = new LogicalTableFunctionScan.TableFunctionSignature(in);
            this.rightInput = new LogicalTableFunctionScan.TableFunctionSignature(in);
        }

        public LogicalTableFunctionScan.TableFunctionSignature getLeftInput() {
            return leftInput;
        }

        public LogicalTableFunctionScan.TableFunctionSignature getRightInput() {
            return rightInput;
        }

        @Override
        public boolean equals(Object other) {
            // The parent check already compares writeable names and sorted columns; the instanceof
            // test then guards the cast below.
            if (!super.equals(other)) {
                return false;
            }
            if (!(other instanceof JoinSignature)) {
                return false;
            }

            final JoinSignature that = (JoinSignature) other;
            return Objects.equals(this.leftInput, that.leftInput) &&
                    Objects.equals(this.rightInput, that.rightInput);
        }

        @Override
        public int hashCode() {
            int hashcode = super.hashCode();
            // Mixes the parent hash, built from name and columns, with the input signatures, so
            // hashCode stays consistent with equals.
            hashcode = (31 * hashcode) + Objects.hash(this.leftInput, this.rightInput);
            return hashcode;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            leftInput.writeTo(out);
            rightInput.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Emits the columns, then each input signature nested under a left and a right object.
            super.toXContent(builder, params);

            builder.startObject("left");
            leftInput.toXContent(builder, params);
            builder.endObject();

            builder.startObject("right");
            rightInput.toXContent(builder, params);
            builder.endObject();
            return builder;
        }

        @Override
        public String getWriteableName() {
            return JOIN_SIGNATURE_NAME;
        }
    }
}
