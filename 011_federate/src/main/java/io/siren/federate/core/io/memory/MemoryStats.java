/*
 * A snapshot of six memory counters that is sent between nodes and rendered into a response; no
 * method changes the counters after construction. The stream constructor and writeTo read and
 * write the same six variable-length longs in the same order, so a new field must go at the same
 * position in both. toXContent emits a memory object with each counter as a raw byte count under
 * an _in_bytes key, and also as a formatted size when human-readable output is on.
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
   * Has no getter; AllocatorService always passes 0 here.
   */
  private long allocatedDirectMemory;
  /**
   * AllocatorService fills this and the next three fields from the root allocator's initial
   * reservation, current allocation, peak and limit.
   */
  private long rootAllocatorDumpReservation;
  private long rootAllocatorDumpActual;
  private long rootAllocatorDumpPeak;
  private long rootAllocatorDumpLimit;

  public MemoryStats(
      final long allocatedRootMemory,
      final long allocatedDirectMemory,
      final long rootAllocatorDumpRes,
      final long rootAllocatorDumpActual,
      final long rootAllocatorDumpPeak,
      final long rootAllocatorDumpLimit) {
    this.allocatedRootMemory = allocatedRootMemory;
    this.allocatedDirectMemory = allocatedDirectMemory;
    this.rootAllocatorDumpReservation = rootAllocatorDumpRes;
    this.rootAllocatorDumpActual = rootAllocatorDumpActual;
    this.rootAllocatorDumpPeak = rootAllocatorDumpPeak;
    this.rootAllocatorDumpLimit = rootAllocatorDumpLimit;
  }

  /**
   * Must read in exactly the order writeTo writes.
   */
  public MemoryStats(final StreamInput in) throws IOException {
    // VLongs carry only non-negative values, so every counter must be >= 0 to round-trip.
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

  /**
   * Field order must match the stream constructor above.
   */
  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeVLong(this.allocatedRootMemory);
    out.writeVLong(this.allocatedDirectMemory);
    out.writeVLong(this.rootAllocatorDumpReservation);
    out.writeVLong(this.rootAllocatorDumpActual);
    out.writeVLong(this.rootAllocatorDumpPeak);
    out.writeVLong(this.rootAllocatorDumpLimit);
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
    // With human output on, an allocatedRootMemory of 1024 gives allocated_root_memory_in_bytes:
    // 1024 and allocated_root_memory: "1kb"; without it, only the raw key is written.
    builder.startObject(MemoryFieldNames.MEMORY);
    // Direct memory is written ahead of root memory, unlike the order used by the fields and the
    // stream.
    builder.humanReadableField(
        MemoryFieldNames.ALLOCATED_DIRECT_MEMORY_IN_BYTES,
        MemoryFieldNames.ALLOCATED_DIRECT_MEMORY,
        ByteSizeValue.ofBytes(allocatedDirectMemory)
    );
    builder.humanReadableField(
        MemoryFieldNames.ALLOCATED_ROOT_MEMORY_IN_BYTES,
        MemoryFieldNames.ALLOCATED_ROOT_MEMORY,
        ByteSizeValue.ofBytes(allocatedRootMemory)
    );
    builder.humanReadableField(
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_RESERVATION_IN_BYTES,
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_RESERVATION,
        ByteSizeValue.ofBytes(rootAllocatorDumpReservation)
    );
    builder.humanReadableField(
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_ACTUAL_IN_BYTES,
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_ACTUAL,
        ByteSizeValue.ofBytes(rootAllocatorDumpActual)
    );
    builder.humanReadableField(
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_PEAK_IN_BYTES,
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_PEAK,
        ByteSizeValue.ofBytes(rootAllocatorDumpPeak)
    );
    builder.humanReadableField(
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_LIMIT_IN_BYTES,
        MemoryFieldNames.ROOT_ALLOCATOR_DUMP_LIMIT,
        ByteSizeValue.ofBytes(rootAllocatorDumpLimit)
    );
    builder.endObject();

    return builder;
  }

  /**
   * Response keys: each *_IN_BYTES key carries the raw number and the matching plain key the
   * human-readable form.
   */
  private static final class MemoryFieldNames {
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
