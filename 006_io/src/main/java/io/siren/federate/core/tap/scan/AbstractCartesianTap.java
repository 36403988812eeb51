/*
 * Holds the state shared by cartesian join sources: two sets of input batches, the position of the
 * key vector inside each, and a report that subclasses use to time their phases. The constructor
 * hands context, schema and allocator to AbstractTapOperator and stores the rest as given.
 * ConfigKeys names the entries CartesianHashJoin attaches to each batch it emits.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.task.TaskExecutionContext;
import io.siren.federate.core.task.stats.report.Report;
import io.siren.federate.core.io.transport.batch.Batches;
import io.siren.federate.core.tap.fields.TapFieldSet;

import org.apache.arrow.memory.BufferAllocator;

public abstract class AbstractCartesianTap extends AbstractTapOperator {

    public static class ConfigKeys {
        public static final String PROBE_INPUT = "tap.cartesian.probe.input";
        public static final String PROBE_MAX_COLLECTION_SIZE = "tap.cartesian.probe.max_collection_size";
        public static final String PROBE_OFFSET_FIELD = "tap.cartesian.probe.offset_field";
        public static final String HASH_TABLE_INPUT = "tap.cartesian.hash_table.input";
        public static final String HASH_TABLE_MAX_COLLECTION_SIZE = "tap.cartesian.hash_table.max_collection_size";
        public static final String HASH_TABLE_OFFSET_FIELD = "tap.cartesian.hash_table.offset_field";
    }

    /**
     * Names of the two int output columns that CartesianHashJoin fills with probe and table row
     * pointers.
     */
    public static final String PROBE_OFFSET_FIELD = "_probe_offset_field";
    public static final String TABLE_OFFSET_FIELD = "_table_offset_field";
    protected final Report report;
    /**
     * Index of the key vector within every probe batch; tableKeyPos plays the same role for table
     * batches.
     */
    protected final int probeKeyPos;
    protected final int tableKeyPos;
    protected final Batches probeInput;
    protected final Batches tableInput;

    public AbstractCartesianTap(TaskExecutionContext context , TapFieldSet schema, BufferAllocator allocator,
                                Report report,
                                int probeKeyPos, int tableKeyPos,
                                Batches probeInput, Batches tableInput) {
        super(context, schema, allocator);
        this.report = report;
        this.probeKeyPos = probeKeyPos;
        this.tableKeyPos = tableKeyPos;
        this.probeInput = probeInput;
        this.tableInput = tableInput;
    }
}
