/*
 * Extends the join tap base with the two sides of a hash join: a probe partition and a table
 * partition, the key column position in each, and a report used to time the build and probe
 * phases. It also names the pointer columns and the batch metadata keys that HashTableTap attaches
 * to every batch it emits.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;
import io.siren.federate.core.task.join.JoinTask;

import org.apache.arrow.memory.BufferAllocator;

public abstract class JoinTapBase extends AbstractJoinTap {

    protected final JoinTask.PipelineReport report;
    /**
     * Column index of the long join key within batches of the probe partition and of the table
     * partition, respectively.
     */
    protected final int probeKeyPos;
    protected final int tableKeyPos;
    protected final Partition probeInput;
    protected final Partition tableInput;

    /**
     * Names of the non-nullable int columns that HashTableTap fills with probe and table row
     * pointers.
     */
    public static final String PROBE_OFFSET_FIELD = "_probe_offset_field";

    public static final String TABLE_OFFSET_FIELD = "_table_offset_field";

    /**
     * Keys under which HashTableTap stores, on each emitted batch, each input partition, its
     * largest batch size and its offset field.
     */
    public static class CartesianConfigKeys {
        public static final String PROBE_INPUT = "tap.cartesian.probe.input";
        public static final String PROBE_MAX_COLLECTION_SIZE = "tap.cartesian.probe.max_collection_size";
        public static final String PROBE_OFFSET_FIELD = "tap.cartesian.probe.offset_field";
        public static final String HASH_TABLE_INPUT = "tap.cartesian.hash_table.input";
        public static final String HASH_TABLE_MAX_COLLECTION_SIZE = "tap.cartesian.hash_table.max_collection_size";
        public static final String HASH_TABLE_OFFSET_FIELD = "tap.cartesian.hash_table.offset_field";
    }

    public JoinTapBase(final TaskContext taskExecutionContext,
                         TapSchema tapSchema,
                         final BufferAllocator allocator,
                         final JoinTask.PipelineReport report,
                         final int probeKeyPos,
                         final int tableKeyPos,
                         final Partition probeInput,
                         final Partition tableInput) {

        super(taskExecutionContext, tapSchema, allocator);

        this.report = report;
        this.probeKeyPos = probeKeyPos;
        this.tableKeyPos = tableKeyPos;
        this.probeInput = probeInput;
        this.tableInput = tableInput;
    }

}
