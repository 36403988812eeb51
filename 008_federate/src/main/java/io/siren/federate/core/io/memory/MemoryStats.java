/*
 * A value object holding six byte counts for the root allocator. Writeable sends it between nodes
 * and ToXContent renders it under a "memory" object. The stream constructor must read the fields
 * in exactly the order writeTo writes them, or every value after a mismatch shifts into the wrong
 * field. Each count is rendered as a raw byte field and as a human-readable one.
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

    /**
     * Keys come in pairs: the _in_bytes name carries the raw number and the plain name carries the
     * human-readable size.
     */
    private static final class MemoryStatsFields {
        static final String MEMORY_KEY = "memory";
        static final String ALLOCATED_ROOT_MEMORY_KEY = "allocated_root_memory";
        static final String ALLOCATED_ROOT_MEMORY_IN_BYTES_KEY = "allocated_root_memory_in_bytes";
        static final String ALLOCATED_DIRECT_MEMORY_KEY = "allocated_direct_memory";
        static final String ALLOCATED_DIRECT_MEMORY_IN_BYTES_KEY = "allocated_direct_memory_in_bytes";
        static final String ROOT_ALLOCATOR_DUMP_RESERVATION_KEY = "root_allocator_dump_reservation";
        static final String ROOT_ALLOCATOR_DUMP_RESERVATION_IN_BYTES_KEY = "root_allocator_dump_reservation_in_bytes";
        static final String ROOT_ALLOCATOR_DUMP_ACTUAL_KEY = "root_allocator_dump_actual";
        static final String ROOT_ALLOCATOR_DUMP_ACTUAL_IN_BYTES_KEY = "root_allocator_dump_actual_in_bytes";
        static final String ROOT_ALLOCATOR_DUMP_PEAK_KEY = "root_allocator_dump_peak";
        static final String ROOT_ALLOCATOR_DUMP_PEAK_IN_BYTES_KEY = "root_allocator_dump_peak_in_bytes";
        static final String ROOT_ALLOCATOR_DUMP_LIMIT_KEY = "root_allocator_dump_limit";
        static final String ROOT_ALLOCATOR_DUMP_LIMIT_IN_BYTES_KEY = "root_allocator_dump_limit_in_bytes";
    }

    private long allocatedRootMemory;
    /**
     * BufferAllocatorService.getStats passes 0 here, and there is no getter for it; it reaches the
     * output only through writeTo and toXContent.
     */
    private long allocatedDirectMemory;
    /**
     * The initial reservation of the root allocator.
     */
    private long rootReservation;
    /**
     * Bytes currently allocated, as reported by the root allocator.
     */
    private long rootActual;
    /**
     * The highest allocation the root allocator has recorded.
     */
    private long rootPeak;
    /**
     * The root allocator's current limit, which clusterChanged may have changed since start.
     */
    private long rootLimit;

    /**
     * Argument order matters because all six are longs: root allocated, direct, reservation,
     * actual, peak, limit. The last four map to fields with shorter names.
     */
    public MemoryStats(long allocatedRootMemory, long allocatedDirectMemory, long rootAllocatorDumpRes, long rootAllocatorDumpActual, long rootAllocatorDumpPeak, long rootAllocatorDumpLimit) {
        this.allocatedRootMemory = allocatedRootMemory;
        this.allocatedDirectMemory = allocatedDirectMemory;
        this.rootReservation = rootAllocatorDumpRes;
        this.rootActual = rootAllocatorDumpActual;
        this.rootPeak = rootAllocatorDumpPeak;
        this.rootLimit = rootAllocatorDumpLimit;
    }

    public MemoryStats(StreamInput in) throws IOException {
        // Same order as writeTo. readVLong decodes the variable-length form, which is meant for
        // non-negative values; every count here is a byte size.
        this.allocatedRootMemory = in.readVLong();
        this.allocatedDirectMemory = in.readVLong();
        this.rootReservation = in.readVLong();
        this.rootActual = in.readVLong();
        this.rootPeak = in.readVLong();
        this.rootLimit = in.readVLong();
    }

    public long getAllocatedRootMemory() {
        return allocatedRootMemory;
    }

    public long getRootReservation() {
        return rootReservation;
    }

    public long getRootActual() {
        return rootActual;
    }

    public long getRootPeak() {
        return rootPeak;
    }

    public long getRootLimit() {
        return rootLimit;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Small counts take fewer bytes in the variable-length encoding. For example, the zero
        // direct-memory value takes one byte.
        out.writeVLong(allocatedRootMemory);
        out.writeVLong(allocatedDirectMemory);
        out.writeVLong(rootReservation);
        out.writeVLong(rootActual);
        out.writeVLong(rootPeak);
        out.writeVLong(rootLimit);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Opens a named object, so the caller must already be inside an open object.
        builder.startObject(MemoryStatsFields.MEMORY_KEY);

        // humanReadableField always writes the raw byte field. It adds the readable form, for
        // example 1073741824 shown as 1gb, only when the builder's human flag is set.
        builder.humanReadableField(MemoryStatsFields.ALLOCATED_DIRECT_MEMORY_IN_BYTES_KEY, MemoryStatsFields.ALLOCATED_DIRECT_MEMORY_KEY, ByteSizeValue.ofBytes(allocatedDirectMemory));
        builder.humanReadableField(MemoryStatsFields.ALLOCATED_ROOT_MEMORY_IN_BYTES_KEY, MemoryStatsFields.ALLOCATED_ROOT_MEMORY_KEY, ByteSizeValue.ofBytes(allocatedRootMemory));

        builder.humanReadableField(MemoryStatsFields.ROOT_ALLOCATOR_DUMP_RESERVATION_IN_BYTES_KEY, MemoryStatsFields.ROOT_ALLOCATOR_DUMP_RESERVATION_KEY, ByteSizeValue.ofBytes(rootReservation));
        builder.humanReadableField(MemoryStatsFields.ROOT_ALLOCATOR_DUMP_ACTUAL_IN_BYTES_KEY, MemoryStatsFields.ROOT_ALLOCATOR_DUMP_ACTUAL_KEY, ByteSizeValue.ofBytes(rootActual));
        builder.humanReadableField(MemoryStatsFields.ROOT_ALLOCATOR_DUMP_PEAK_IN_BYTES_KEY, MemoryStatsFields.ROOT_ALLOCATOR_DUMP_PEAK_KEY, ByteSizeValue.ofBytes(rootPeak));
        builder.humanReadableField(MemoryStatsFields.ROOT_ALLOCATOR_DUMP_LIMIT_IN_BYTES_KEY, MemoryStatsFields.ROOT_ALLOCATOR_DUMP_LIMIT_KEY, ByteSizeValue.ofBytes(rootLimit));

        builder.endObject();
        return builder;
    }
}
