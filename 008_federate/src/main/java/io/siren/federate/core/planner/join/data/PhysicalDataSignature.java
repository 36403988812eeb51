/*
 * Combines a logical plan signature with the join algorithm and a sorted list of target node ids.
 * createSignature picks the search-task or join-task subclass from the type of the logical
 * signature, and each subclass supplies the writeable name used when the signature is streamed.
 * Equality, hash, stream form and XContent form all cover the same three values. Two plans with
 * the same logical signature and algorithm, and the same nodes in any order, therefore get equal
 * signatures and, through PhysicalDataId, the same cache identity.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanSignature;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public abstract class PhysicalDataSignature<S extends PlanSignature> implements NamedWriteable, ToXContentFragment {
    protected final S logicalSignature;
    private final JoinQueryBuilder.AlgoType algoType;
    /**
     * Kept sorted so that equals and hashCode do not depend on the order in which the nodes were
     * supplied.
     */
    private final String[] targetNodes;

    private PhysicalDataSignature(
            S logicalDataSignature,
            JoinQueryBuilder.AlgoType algoType,
            String[] targetNodes
    ) {
        this.logicalSignature = logicalDataSignature;
        this.algoType = algoType;
        // A null array becomes the empty array, so a signature created with null equals one
        // created with no nodes.
        this.targetNodes = targetNodes == null ? Strings.EMPTY_ARRAY : targetNodes;
        // Sorts in place, so the caller's array is reordered as well; for example, both {b, a} and
        // {a, b} end up as {a, b}.
        Arrays.sort(this.targetNodes);
    }

    private PhysicalDataSignature(StreamInput in) throws IOException {
        logicalSignature = (S) in.readNamedWriteable(PlanSignature.class);
        algoType = in.readEnum(JoinQueryBuilder.AlgoType.class);
        // No sort is needed here, because writeTo only writes arrays that are already sorted.
        targetNodes = in.readStringArray();
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public PlanSignature getLogicalSignature() { return logicalSignature; }

    @Override
    public boolean equals(Object obj) {
        // The concrete subclass is not compared, only the logical signature, the algorithm and the
        // node ids.
        return (obj instanceof PhysicalDataSignature<?>
                && (Objects.equals(logicalSignature, ((PhysicalDataSignature<?>) obj).logicalSignature)
                && Objects.equals(algoType, ((PhysicalDataSignature<?>) obj).algoType)
                && Arrays.equals(targetNodes, ((PhysicalDataSignature<?>) obj).targetNodes))
        );
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the node ids by content, which matches the Arrays.equals check in
        // equals.
        return Objects.hash(logicalSignature, algoType, Arrays.hashCode(targetNodes));
    }

    public void writeTo(StreamOutput out) throws IOException {
        // The order here must match the StreamInput constructor: logical signature, then
        // algorithm, then node ids.
        out.writeNamedWriteable(logicalSignature);
        out.writeEnum(algoType);
        out.writeStringArray(targetNodes);
    }

    @Override
    public XContentBuilder toXContent(
            XContentBuilder builder,
            Params params
    ) throws IOException {
        // Writes fields into the enclosing object without opening one of its own; PhysicalDataId
        // supplies the surrounding object.
        this.logicalSignature.toXContent(builder, params);
        builder.field("algo_type", algoType);
        builder.field("target_nodes", targetNodes);
        return builder;
    }

    public static final class SearchTaskPhysicalDataSignature
            extends PhysicalDataSignature<LogicalTableFunctionScan.TableFunctionSignature> {
        public static final String SEARCH_TASK_NAME = "search_task_rel_physical_data_signature";

        private SearchTaskPhysicalDataSignature(
                LogicalTableFunctionScan.TableFunctionSignature logicalSignature,
                JoinQueryBuilder.AlgoType algoType,
                String[] targetNodes
        ) {
            super(logicalSignature, algoType, targetNodes);
        }

        public SearchTaskPhysicalDataSignature(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return SEARCH_TASK_NAME;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
        }

    }

    public final static class JoinTaskPhysicalDataSignature
            extends PhysicalDataSignature<LogicalJoin.JoinSignature> {
        public static final String JOIN_TASK_NAME = "join_task_rel_physical_data_signature";

        private JoinTaskPhysicalDataSignature(
                LogicalJoin.JoinSignature logicalSignature,
                JoinQueryBuilder.AlgoType algoType,
                String[] targetNodes
        ) {
            super(logicalSignature, algoType, targetNodes);
        }

        public JoinTaskPhysicalDataSignature(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return JOIN_TASK_NAME;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
        }
    }

    /**
     * Dispatches on the runtime type of the logical signature. A table function signature gives a
     * search-task signature, a join signature gives a join-task signature, and any other type
     * throws.
     */
    public static PhysicalDataSignature<? extends PlanSignature> createSignature(
            PlanSignature logicalDataSignature,
            JoinQueryBuilder.AlgoType algoType,
            String[] targetNodes
    ) {
        if (logicalDataSignature instanceof LogicalTableFunctionScan.TableFunctionSignature) {
            final var searchSignature = (LogicalTableFunctionScan.TableFunctionSignature) logicalDataSignature;
            return new SearchTaskPhysicalDataSignature(searchSignature, algoType, targetNodes);
        } else if (logicalDataSignature instanceof LogicalJoin.JoinSignature) {
            final var joinSignature = (LogicalJoin.JoinSignature) logicalDataSignature;
            return new JoinTaskPhysicalDataSignature(joinSignature, algoType, targetNodes);
        } else {
            throw new ElasticsearchException("Unexpected type for logical signature: {}", logicalDataSignature.getClass());
        }
    }
}
