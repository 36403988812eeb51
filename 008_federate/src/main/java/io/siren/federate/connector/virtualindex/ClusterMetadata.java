/*
 * Stores the map of virtual indices in the cluster state as a named custom, so the map travels in
 * cluster-state publications and diffs. On construction the map is copied into an unmodifiable
 * view. It moves through transport streams with VirtualIndex's own stream form. In XContent it is
 * an object of index name to virtual index source, which fromXContent parses and toXContentChunked
 * writes. Equality is that of the map.
 */
package io.siren.federate.connector.virtualindex;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.cluster.AbstractNamedDiffable;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.common.collect.Iterators;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Cluster-state custom metadata "siren.connector.indices": the virtual indices, keyed by name, so
 * that every node can resolve them.
 */
public class ClusterMetadata extends AbstractNamedDiffable<Metadata.Custom> implements Metadata.Custom {

    /**
     * The name under which the custom is registered, written and read in diffs. getWriteableName
     * and readDiffFrom both use it.
     */
    public static final String TYPE_NAME = "siren.connector.indices";

    /**
     * Unmodifiable after construction. getVirtualIndices hands this view out directly.
     */
    private final Map<String, VirtualIndex> virtualIndices;

    /**
     * Keeps a copy of the given map, so that later changes of the caller's map do not reach
     * published metadata.
     */
    public ClusterMetadata(final Map<String, VirtualIndex> virtualIndices) {
        this.virtualIndices = Collections.unmodifiableMap(new HashMap<>(virtualIndices));
    }

    public ClusterMetadata(final StreamInput in) throws IOException {
        // Values are read with VirtualIndex's stream constructor, which is the counterpart of the
        // writeWriteable call in writeTo.
        this.virtualIndices = Collections.unmodifiableMap(in.readMap(VirtualIndex::new));
    }

    public Map<String, VirtualIndex> getVirtualIndices() {
        return virtualIndices;
    }

    @Override
    public EnumSet<Metadata.XContentContext> context() {
        // Limited to the API and GATEWAY contexts: the metadata shows in API output and is
        // persisted, but it is not part of the snapshot context.
        return EnumSet.of(Metadata.XContentContext.API, Metadata.XContentContext.GATEWAY);
    }

    /**
     * Reads {"<name>": {virtual index source}, ...}; the parser stands on the start of the object.
     */
    public static ClusterMetadata fromXContent(final XContentParser parser) throws IOException {
        final Map<String, VirtualIndex> indices = new HashMap<>();
        XContentParser.Token token;
        // Loops until the outer END_OBJECT; each pass consumes one name and its whole object.
        // Example: {"a": {"datasource": "d", "resource": "r"}} yields one index named a, with
        // datasource d and resource r.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            // Any token other than a field name, such as a bare value where a name belongs, fails
            // the whole parse.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new ElasticsearchParseException("failed to parse the virtual indices metadata");
            }
            final String name = parser.currentName();
            if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
                throw new ElasticsearchParseException("failed to parse the virtual index [{}]", name);
            }
            // parser.map() consumes the nested object. fromSource rejects non-string fields, and
            // if a name repeats, the last one wins.
            indices.put(name, VirtualIndex.fromSource(name, parser.map()).build());
        }
        return new ClusterMetadata(indices);
    }

    @Override
    public Iterator<? extends ToXContent> toXContentChunked(final ToXContent.Params params) {
        // Emits the whole map as a single chunk, through the private toXContent below.
        return Iterators.single(this::toXContent);
    }

    private XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        for (final Map.Entry<String, VirtualIndex> entry : virtualIndices.entrySet()) {
            // No object is opened here. The name and object pairs go into whatever object the
            // builder currently has open, which is the shape fromXContent reads.
            builder.field(entry.getKey());
            entry.getValue().toXContent(builder, params);
        }
        return builder;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Keys are written as strings and values through VirtualIndex.writeTo.
        out.writeMap(virtualIndices, StreamOutput::writeWriteable);
    }

    public static NamedDiff<Metadata.Custom> readDiffFrom(final StreamInput in) throws IOException {
        // Reads a diff of this custom by its type name, so publications can send changes instead
        // of the whole map.
        return readDiffFrom(Metadata.Custom.class, TYPE_NAME, in);
    }

    @Override
    public String getWriteableName() {
        return TYPE_NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        // The custom can be streamed to any node at or above the minimum compatible transport
        // version.
        return TransportVersions.MINIMUM_COMPATIBLE;
    }

    @Override
    public boolean equals(final Object other) {
        // Compares the maps by content, so two instances holding equal virtual indices are equal
        // whatever the map order.
        return other instanceof ClusterMetadata && virtualIndices.equals(((ClusterMetadata) other).virtualIndices);
    }

    @Override
    public int hashCode() {
        return virtualIndices.hashCode();
    }
}
