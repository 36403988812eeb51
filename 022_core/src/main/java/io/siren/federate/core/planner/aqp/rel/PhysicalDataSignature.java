/*
 * Describes the data a physical search or join stage produces, in a form that can be compared,
 * hashed, streamed between nodes and rendered as XContent: its logical signature, the join
 * algorithm and the set of target nodes. The static create method picks the concrete subclass from
 * the logical signature's type. Each subclass supplies the name under which its StreamInput
 * constructor is found when the value is read back. writeTo and the stream constructor use the
 * same field order, and equals and hashCode cover all three fields.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.aqp.logical.EsTableScan;
import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Data signature representing the output of a physical node after execution. It contains data that
 * will be used to reference/retrieve this data during the execution stages.
 */
public abstract class PhysicalDataSignature<S extends LogicalDataSignature> implements NamedWriteable, ToXContentFragment {

    protected final S logicalSignature;
    private final JoinQueryBuilder.AlgoType algoType;
    private final String[] targetNodes;

    /**
     * A null node array becomes empty, and sorting makes equality independent of input order:
     * targets {"n2","n1"} and {"n1","n2"} give equal signatures with the same hash. The array
     * passed in is sorted in place, not copied.
     */
    private PhysicalDataSignature(S logicalDataSignature, JoinQueryBuilder.AlgoType algoType, String[] targetNodes) {
        this.logicalSignature = logicalDataSignature;
        this.algoType = algoType;
        this.targetNodes = targetNodes == null ? Strings.EMPTY_ARRAY : targetNodes;
        Arrays.sort(this.targetNodes);
    }

    /**
     * Reads the fields in the order writeTo writes them; the node array is not sorted again here,
     * and arrays written by writeTo were already sorted at construction.
     */
    private PhysicalDataSignature(StreamInput in) throws IOException {
        this.logicalSignature = (S) in.readNamedWriteable(LogicalDataSignature.class);
        this.algoType = in.readEnum(JoinQueryBuilder.AlgoType.class);
        this.targetNodes = in.readStringArray();
    }

    public JoinQueryBuilder.AlgoType getAlgoType() {
        return algoType;
    }

    public LogicalDataSignature getLogicalSignature() {
        return logicalSignature;
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares the node arrays element by element, which is why both must be in
        // the same sorted order.
        return obj instanceof PhysicalDataSignature other
               && (Objects.equals(logicalSignature, other.logicalSignature)
                   && Objects.equals(algoType, other.algoType)
                   && Arrays.equals(targetNodes, other.targetNodes));
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode is needed because an array's own hashCode is identity-based and would
        // break the contract with equals.
        return Objects.hash(logicalSignature, algoType, Arrays.hashCode(targetNodes));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(logicalSignature);
        out.writeEnum(algoType);
        out.writeStringArray(targetNodes);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The logical signature writes its own fields into the same object, so this output is a
        // fragment next to algo_type and target_nodes.
        logicalSignature.toXContent(builder, params);
        builder.field("algo_type", algoType);
        builder.field("target_nodes", targetNodes);
        return builder;
    }

    /**
     * Wraps an EsTableScan signature; its writeable name is the key its stream constructor must be
     * registered under.
     */
    public static final class SearchTaskPhysicalSignature extends PhysicalDataSignature<EsTableScan.Signature> {
        public static final String SEARCH_TASK_SIGNATURE_NAME = "search_task_rel_physical_data_signature";

        private SearchTaskPhysicalSignature(
            EsTableScan.Signature logicalRelSignature,
            JoinQueryBuilder.AlgoType algoType,
            String[] targetNodes
        ) {
            super(logicalRelSignature, algoType, targetNodes);
        }

        public SearchTaskPhysicalSignature(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return SEARCH_TASK_SIGNATURE_NAME;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
        }
    }

    /**
     * Wraps a LogicalJoin signature; its writeable name is the key its stream constructor must be
     * registered under.
     */
    public static final class JoinTaskPhysicalSignature extends PhysicalDataSignature<LogicalJoin.Signature> {
        public static final String JOIN_TASK_SIGNATURE_NAME = "join_task_rel_physical_data_signature";

        private JoinTaskPhysicalSignature(
            LogicalJoin.Signature logicalRelSignature,
            JoinQueryBuilder.AlgoType algoType,
            String[] targetNodes
        ) {
            super(logicalRelSignature, algoType, targetNodes);
        }

        public JoinTaskPhysicalSignature(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return JOIN_TASK_SIGNATURE_NAME;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
        }
    }

    /**
     * An EsTableScan.Signature yields the search variant and a LogicalJoin.Signature yields the
     * join variant; any other signature type throws ElasticsearchException naming its class.
     */
    public static PhysicalDataSignature<? extends LogicalDataSignature> create(
        LogicalDataSignature logicalDataSignature,
        JoinQueryBuilder.AlgoType algoType,
        String[] targetNodes
    ) {
        if (logicalDataSignature instanceof EsTableScan.Signature searchSignature) {
            return new SearchTaskPhysicalSignature(searchSignature, algoType, targetNodes);

        } else if (logicalDataSignature instanceof LogicalJoin.Signature joinSignature) {
            return new JoinTaskPhysicalSignature(joinSignature, algoType, targetNodes);

        } else {
            throw new ElasticsearchException("Unexpected type for logical signature: {}", logicalDataSignature.getClass());
        }
    }
}
