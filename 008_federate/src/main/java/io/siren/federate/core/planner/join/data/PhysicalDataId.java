/*
 * Cache data identifiers built from physical data signatures. fromSignature picks the search-task
 * or join-task subclass that matches the signature's type, and that subclass's writeable name lets
 * the id travel over transport streams as a named writeable. Identity rests entirely on the
 * wrapped signature: equals and hashCode use it. The string identifier is the signature rendered
 * as JSON inside a physical_data_signature object, and getNamespace and toString are built from
 * it.
 */
package io.siren.federate.core.planner.join.data;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.json.JsonXContent;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature.JoinTaskPhysicalDataSignature;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature.SearchTaskPhysicalDataSignature;

public abstract class PhysicalDataId<S extends PhysicalDataSignature> implements DataId, ToXContentObject {
    protected final S signature;

    /**
     * Private, so instances come only from the nested subclasses and, through them, from
     * fromSignature.
     */
    private PhysicalDataId(S physicalDataSignature) {
        this.signature = physicalDataSignature;
    }

    private PhysicalDataId(StreamInput in) throws IOException {
        // Reads back the signature that writeTo wrote; the stored writeable name decides which
        // concrete signature class is created.
        signature = (S) in.readNamedWriteable(PhysicalDataSignature.class);
    }

    @Override
    public String getNamespace() {
        // Renders the JSON identifier again on each call. With a HASH_JOIN signature the result is
        // PhysicalDataId({...}, HASH_JOIN).
        return String.format("PhysicalDataId(%s, %s)", getIdentifier(), signature.getAlgoType());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The subclass is not compared, so a search-task id and a join-task id are equal whenever
        // their signatures are equal.
        if (!(other instanceof PhysicalDataId<?>)) return false;
        PhysicalDataId<?> that = (PhysicalDataId<?>) other;
        return Objects.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature);
    }

    public void writeTo(StreamOutput out) throws IOException {
        // Writes only the signature, with its writeable name; the StreamInput constructor is the
        // matching reader.
        out.writeNamedWriteable(signature);
    }

    @Override
    public XContentBuilder toXContent(
            XContentBuilder builder,
            Params params
    ) throws IOException {
        builder.startObject();
        // The signature writes bare fields without an object of its own, so it is wrapped here,
        // giving {"physical_data_signature":{...}}.
        builder.startObject("physical_data_signature");
        signature.toXContent(builder, params);
        builder.endObject();
        builder.endObject();
        return builder;
    }

    @Override
    public String getIdentifier() {
        // Try-with-resources closes the builder, and any IOException becomes an
        // ElasticsearchException, so getIdentifier, getNamespace and toString throw no checked
        // exception.
        try (XContentBuilder xContentBuilder = JsonXContent.contentBuilder()) {
            toXContent(xContentBuilder, EMPTY_PARAMS);
            return Strings.toString(xContentBuilder);
        } catch (IOException e) {
            throw new ElasticsearchException("Cannot generate the physical data uid", e);
        }
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    public final static class SearchTaskPhysicalDataId
            extends PhysicalDataId<SearchTaskPhysicalDataSignature> {
        public static final String SEARCH_TASK_NAME = "search_task_rel_physical_data_id";

        private SearchTaskPhysicalDataId(SearchTaskPhysicalDataSignature physicalDataSignature) {
            super(physicalDataSignature);
        }

        public SearchTaskPhysicalDataId(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return SEARCH_TASK_NAME;
        }
    }

    public final static class JoinTaskPhysicalDataId
            extends PhysicalDataId<JoinTaskPhysicalDataSignature> {
        public static final String JOIN_TASK_NAME = "join_task_rel_physical_data_id";

        private JoinTaskPhysicalDataId(JoinTaskPhysicalDataSignature physicalDataSignature) {
            super(physicalDataSignature);
        }

        public JoinTaskPhysicalDataId(StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public String getWriteableName() {
            return JOIN_TASK_NAME;
        }
    }

    public static PhysicalDataId<? extends PhysicalDataSignature> fromSignature(
            PhysicalDataSignature physicalDataSignature
    ) {
        // Any signature class other than the two task signatures throws, with that class filled
        // into the message placeholder.
        if (physicalDataSignature instanceof SearchTaskPhysicalDataSignature) {
            final var searchSignature = (SearchTaskPhysicalDataSignature) physicalDataSignature;
            return new SearchTaskPhysicalDataId(searchSignature);
        } else if (physicalDataSignature instanceof JoinTaskPhysicalDataSignature) {
            final var joinSignature = (JoinTaskPhysicalDataSignature) physicalDataSignature;
            return new JoinTaskPhysicalDataId(joinSignature);
        } else {
            throw new ElasticsearchException("Unexpected type for physical signature: {}", physicalDataSignature.getClass());
        }
    }

    public static Set<DataId> fromSignatures(Set<PhysicalDataSignature> physicalDataSignatures) {
        // Equal signatures give equal ids, so the result never has more members than the input
        // set.
        return physicalDataSignatures.stream()
                .map(PhysicalDataId::fromSignature)
                .collect(Collectors.toSet());
    }
}
