/*
 * Carries a snapshot of the root allocator's memory figures between nodes and renders it as the
 * memory section of a stats response. writeTo writes the six longs as variable-length longs, and
 * the StreamInput constructor reads them back in the same fixed order, so the two must change
 * together. toXContent emits each figure under two keys: the raw byte count under an _in_bytes
 * key, and a formatted size under the shorter key when human-readable output is requested.
 */
package io.siren.federate.core.io.memory;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class MemoryStats implements Writeable, ToXContent {

    private long allocatedRootMemory;
    /**
     * BufferAllocatorService.getStats passes 0 for this figure, yet it is still serialized and
     * rendered.
     */
    private long allocatedDirectMemory;
    // The Arrow fine grained statistics.
    private long rootAllocatorDumpReservation;
    /**
     * As filled by BufferAllocatorService.getStats: reservation is the root allocator's initial
     * reservation, actual its currently allocated bytes, peak its highest allocation seen and
     * limit its current cap.
     */
    private long rootAllocatorDumpActual;
    private long rootAllocatorDumpPeak;
    private long rootAllocatorDumpLimit;

    public MemoryStats(long allocatedRootMemory, long allocatedDirectMemory, long rootAllocatorDumpRes,
                       long rootAllocatorDumpActual, long rootAllocatorDumpPeak, long rootAllocatorDumpLimit)
    {
        this.allocatedRootMemory = allocatedRootMemory;
        this.allocatedDirectMemory = allocatedDirectMemory;
        this.rootAllocatorDumpReservation = rootAllocatorDumpRes;
        this.rootAllocatorDumpActual = rootAllocatorDumpActual;
        this.rootAllocatorDumpPeak = rootAllocatorDumpPeak;
        this.rootAllocatorDumpLimit = rootAllocatorDumpLimit;
    }

    /**
     * The read order must match writeTo exactly; a mismatch would shift every later value into the
     * wrong field.
     */
    public MemoryStats(StreamInput in) throws IOException {
        this.allocatedRootMemory = in.readVLong();
        this.allocatedDirectMemory = in.readVLong();
        this.rootAllocatorDumpReservation = in.readVLong();
        this.rootAllocatorDumpActual = in.readVLong();
        this.rootAllocatorDumpPeak = in.readVLong();
        this.rootAllocatorDumpLimit = in.readVLong();
    }

    public long getAllocatedRootMemory() {
        return allocatedRootMemory;
    }

    public long getRootAllocatorDumpReservation() {
        return rootAllocatorDumpReservation;
    }

    public long getRootAllocatorDumpActual() {
        return rootAllocatorDumpActual;
    }

    public long getRootAllocatorDumpPeak() {
        return rootAllocatorDumpPeak;
    }

    public long getRootAllocatorDumpLimit() {
        return rootAllocatorDumpLimit;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The variable-length encoding keeps small counts short; this order is the wire format.
        out.writeVLong(allocatedRootMemory);
        out.writeVLong(allocatedDirectMemory);
        out.writeVLong(rootAllocatorDumpReservation);
        out.writeVLong(rootAllocatorDumpActual);
        out.writeVLong(rootAllocatorDumpPeak);
        out.writeVLong(rootAllocatorDumpLimit);
    }

    /**
     * Render statistics as xcontent.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Opens a named field, so the caller's builder must already be inside an open object; the
        // endObject below closes this section.
        builder.startObject(StatsKeys.MEMORY);

        // Example: 1048576 bytes gives allocated_direct_memory_in_bytes 1048576 and, with human
        // output requested, allocated_direct_memory 1mb.
        builder.humanReadableField(StatsKeys.ALLOCATED_DIRECT_MEMORY_IN_BYTES, StatsKeys.ALLOCATED_DIRECT_MEMORY, new ByteSizeValue(allocatedDirectMemory));

        // Allocations made by the Root Buffer Manager.
        builder.humanReadableField(StatsKeys.ALLOCATED_ROOT_MEMORY_IN_BYTES, StatsKeys.ALLOCATED_ROOT_MEMORY, new ByteSizeValue(allocatedRootMemory));

        // The different values used internally by Arrow to track memory.
        builder.humanReadableField(StatsKeys.ROOT_ALLOCATOR_DUMP_RESERVATION_IN_BYTES, StatsKeys.ROOT_ALLOCATOR_DUMP_RESERVATION, new ByteSizeValue(rootAllocatorDumpReservation));
        builder.humanReadableField(StatsKeys.ROOT_ALLOCATOR_DUMP_ACTUAL_IN_BYTES, StatsKeys.ROOT_ALLOCATOR_DUMP_ACTUAL, new ByteSizeValue(rootAllocatorDumpActual));
        builder.humanReadableField(StatsKeys.ROOT_ALLOCATOR_DUMP_PEAK_IN_BYTES, StatsKeys.ROOT_ALLOCATOR_DUMP_PEAK, new ByteSizeValue(rootAllocatorDumpPeak));
        builder.humanReadableField(StatsKeys.ROOT_ALLOCATOR_DUMP_LIMIT_IN_BYTES, StatsKeys.ROOT_ALLOCATOR_DUMP_LIMIT, new ByteSizeValue(rootAllocatorDumpLimit));

        builder.endObject();
        return builder;
    }

    /**
     * Helper class for printing entry headers and keys
     */
    private static final class StatsKeys {
        /**
         * Name of the object that wraps every figure in the rendered output.
         */
        static final String MEMORY = "memory";

        static final String ALLOCATED_ROOT_MEMORY = "allocated_root_memory";
        static final String ALLOCATED_ROOT_MEMORY_IN_BYTES = "allocated_root_memory_in_bytes";

        static final String ALLOCATED_DIRECT_MEMORY = "allocated_direct_memory";
        static final String ALLOCATED_DIRECT_MEMORY_IN_BYTES = "allocated_direct_memory_in_bytes";

        static final String ROOT_ALLOCATOR_DUMP_RESERVATION = "root_allocator_dump_reservation";
        static final String ROOT_ALLOCATOR_DUMP_RESERVATION_IN_BYTES = "root_allocator_dump_reservation_in_bytes";

        static final String ROOT_ALLOCATOR_DUMP_ACTUAL = "root_allocator_dump_actual";
        static final String ROOT_ALLOCATOR_DUMP_ACTUAL_IN_BYTES = "root_allocator_dump_actual_in_bytes";

        static final String ROOT_ALLOCATOR_DUMP_PEAK = "root_allocator_dump_peak";
        static final String ROOT_ALLOCATOR_DUMP_PEAK_IN_BYTES = "root_allocator_dump_peak_in_bytes";

        static final String ROOT_ALLOCATOR_DUMP_LIMIT = "root_allocator_dump_limit";
        static final String ROOT_ALLOCATOR_DUMP_LIMIT_IN_BYTES = "root_allocator_dump_limit_in_bytes";
    }
}
