/*
 * Carries a node's memory figures between nodes and into JSON output. The stream constructor must
 * read the fields in the order writeTo writes them: allocated memory as a variable-length long,
 * then the description, then direct memory as a fixed-width long. toXContent nests all three under
 * a "memory" object.
 */
package io.siren.federate.core.memory;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Memory figures of a node: what the root allocator holds, its description, and the direct memory
 * in use.
 */
public class MemoryStats implements Writeable, ToXContentFragment {

    private final long allocatedMemory;
    private final String description;
    private final long directMemory;

    public MemoryStats(long allocatedMemory, String description, long directMemory) {
        this.allocatedMemory = allocatedMemory;
        this.description = description;
        this.directMemory = directMemory;
    }

    public MemoryStats(StreamInput in) throws IOException {
        this.allocatedMemory = in.readVLong();
        this.description = in.readString();
        // Read as a fixed-width long to match writeTo, because this value may be negative and a
        // variable-length long cannot carry that.
        this.directMemory = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVLong(allocatedMemory);
        out.writeString(description);
        // The direct memory counter is -1 when netty does not track it.
        out.writeLong(directMemory);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject("memory");
        // Always writes allocated_in_bytes as raw bytes; the "allocated" field with a readable
        // size appears only when the builder is in human-readable mode.
        builder.humanReadableField("allocated_in_bytes", "allocated", ByteSizeValue.ofBytes(allocatedMemory));
        builder.field("direct_memory_in_bytes", directMemory);
        builder.field("allocator", description);
        builder.endObject();
        return builder;
    }
}
