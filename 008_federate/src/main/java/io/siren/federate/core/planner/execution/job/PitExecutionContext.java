/*
 * Carries the point-in-time state of a planner request between nodes as a Writeable. The PIT id
 * and request kind are fixed at construction, while the PitContext stays null until setPitContext
 * fills it. The nested PitContext names the job holding the join data, and JoinRefs maps join
 * input positions to their cached data ids along with the planner types of the projected fields.
 * Each writeTo writes its fields in declaration order, and the matching stream constructor or
 * readFrom reads them back in that same order, rebuilding Calcite types from their name,
 * nullability, precision and scale.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Nullable;

/**
 * The point-in-time state of a planner request: the PIT id, the kind of request made with it,
 * and, once known, the {@link PitContext} that the first request of the PIT saved for the next
 * pages.
 */
public class PitExecutionContext implements Writeable {

    /**
     * FIRST_REQUEST opens the paging of a PIT, NEXT_PAGE continues it (it carries search_after),
     * CLOSE ends it, and NONE is a request without PIT.
     */
    public enum PitRequestState {
        NONE,
        FIRST_REQUEST,
        NEXT_PAGE,
        CLOSE
    }

    /**
     * pitId and requestState never change; pitContext is the only mutable field and may be null,
     * so the equality and hash code of an instance change once it is set.
     */
    private final String pitId;
    private final PitRequestState requestState;
    @Nullable
    private PitContext pitContext;

    public PitExecutionContext(String pitId, PitRequestState requestState) {
        // A null id or state fails here with a NullPointerException instead of later, when the
        // context is written.
        this.pitId = Objects.requireNonNull(pitId);
        this.requestState = Objects.requireNonNull(requestState);
    }

    public PitExecutionContext(StreamInput in) throws IOException {
        this.pitId = in.readString();
        this.requestState = in.readEnum(PitRequestState.class);
        // Reads in the order writeTo writes: the id, the enum, then the optional PitContext, which
        // comes back null when it was absent.
        this.pitContext = in.readOptionalWriteable(PitContext::readFrom);
    }

    public String getPitId() {
        return pitId;
    }

    /**
     * Returns the same id as getPitId.
     */
    public String getPointInTimeId() {
        return pitId;
    }

    public PitRequestState getRequestState() {
        return requestState;
    }

    /**
     * The indices the PIT was opened on, as encoded in its id.
     */
    public String[] getIndices() {
        // Decoded from the id on every call with the Elasticsearch search-context id format; the
        // result is not kept.
        return SearchContextId.decodeIndices(pitId);
    }

    /**
     * Empty until setPitContext is called with a non-null context.
     */
    public Optional<PitContext> getPitContext() {
        return Optional.ofNullable(pitContext);
    }

    public void setPitContext(PitContext pitContext) {
        this.pitContext = pitContext;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(pitId);
        out.writeEnum(requestState);
        out.writeOptionalWriteable(pitContext);
    }

    @Override
    public boolean equals(Object o) {
        // pitContext is compared with Objects.equals because it may be null on either side.
        return o instanceof PitExecutionContext that && pitId.equals(that.pitId) && requestState == that.requestState
                && Objects.equals(pitContext, that.pitContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pitId, requestState, pitContext);
    }

    @Override
    public String toString() {
        // Leaves out the PIT context, so two unequal instances can print the same.
        return "PitExecutionContext{pitId=" + pitId + ", state=" + requestState + "}";
    }

    /**
     * What the first request of a PIT leaves for its next pages: the id of the job that owns the
     * join data, and the join references, if the plan had joins.
     */
    public static class PitContext implements Writeable {
        /**
         * jobId is written with writeString, so it must be non-null whenever the context is
         * serialized.
         */
        private final String jobId;
        @Nullable
        private final JoinRefs pitInfo;

        public PitContext(String jobId, @Nullable JoinRefs pitInfo) {
            this.jobId = jobId;
            this.pitInfo = pitInfo;
        }

        public static PitContext readFrom(StreamInput in) throws IOException {
            // Reads the job id, then the optional join references, mirroring writeTo.
            return new PitContext(in.readString(), in.readOptionalWriteable(JoinRefs::new));
        }

        public String getJobId() {
            return jobId;
        }

        @Nullable
        public JoinRefs getPitInfo() {
            return pitInfo;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(jobId);
            out.writeOptionalWriteable(pitInfo);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PitContext that && jobId.equals(that.jobId) && Objects.equals(pitInfo, that.pitInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(jobId, pitInfo);
        }
    }

    /**
     * The join outputs of a plan, by the input position of the join under the root scan, and the
     * planner types of the projected fields. Types are sent as their SQL type name, nullability,
     * precision and scale.
     */
    public static class JoinRefs implements Writeable {
        /**
         * One shared Calcite type factory with the default type system, used only to rebuild the
         * planner types read from a stream.
         */
        private static final RelDataTypeFactory TYPE_FACTORY = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);

        private final Map<Integer, DataId> dataIds;
        private final Map<String, RelDataType> plannerTypes;

        public JoinRefs(Map<Integer, DataId> dataIds, Map<String, RelDataType> plannerTypes) {
            this.dataIds = dataIds;
            this.plannerTypes = plannerTypes;
        }

        public JoinRefs(StreamInput in) throws IOException {
            // Keys travel as variable-length ints and values as named writeables, so the reading
            // stream must know the DataId named writeables.
            this.dataIds = in.readMap(StreamInput::readVInt, i -> i.readNamedWriteable(DataId.class));
            int size = in.readVInt();
            // A LinkedHashMap keeps the fields in the order in which their types were written.
            this.plannerTypes = new LinkedHashMap<>(size);
            for (int i = 0; i < size; i++) {
                String name = in.readString();
                SqlTypeName typeName = SqlTypeName.valueOf(in.readString());
                boolean nullable = in.readBoolean();
                int precision = in.readInt();
                int scale = in.readInt();
                RelDataType type;
                // Rebuilds the type with as many parameters as its type name takes and the stream
                // gives: DECIMAL with precision 10 and scale 2 takes the first branch as
                // DECIMAL(10, 2), VARCHAR with precision 255 takes no scale and lands in the
                // second as VARCHAR(255), and INTEGER takes the last.
                if (typeName.allowsScale() && scale != RelDataType.SCALE_NOT_SPECIFIED) {
                    type = TYPE_FACTORY.createSqlType(typeName, precision, scale);
                } else if (typeName.allowsPrec() && precision != RelDataType.PRECISION_NOT_SPECIFIED) {
                    type = TYPE_FACTORY.createSqlType(typeName, precision);
                } else {
                    type = TYPE_FACTORY.createSqlType(typeName);
                }
                // createSqlType yields a NOT NULL type, so the written nullability has to be
                // applied afterwards.
                plannerTypes.put(name, TYPE_FACTORY.createTypeWithNullability(type, nullable));
            }
        }

        public Map<Integer, DataId> getDataIds() {
            return dataIds;
        }

        public Map<String, RelDataType> getPlannerTypes() {
            return plannerTypes;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeMap(dataIds, StreamOutput::writeVInt, StreamOutput::writeNamedWriteable);
            out.writeVInt(plannerTypes.size());
            for (Map.Entry<String, RelDataType> entry : plannerTypes.entrySet()) {
                RelDataType type = entry.getValue();
                out.writeString(entry.getKey());
                out.writeString(type.getSqlTypeName().name());
                out.writeBoolean(type.isNullable());
                // A type name that takes no precision or scale writes the not-specified markers,
                // which steer the reader to the plainer branches; only name, nullability,
                // precision and scale are sent.
                out.writeInt(type.getSqlTypeName().allowsPrec() ? type.getPrecision() : RelDataType.PRECISION_NOT_SPECIFIED);
                out.writeInt(type.getSqlTypeName().allowsScale() ? type.getScale() : RelDataType.SCALE_NOT_SPECIFIED);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Map equality ignores entry order, so two references with the same types in a
            // different order are equal even though the order is kept on the wire.
            return o instanceof JoinRefs that && dataIds.equals(that.dataIds) && plannerTypes.equals(that.plannerTypes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataIds, plannerTypes);
        }
    }
}
