package io.siren.federate.core.task.exec.operator;

import io.siren.federate.core.io.rowset.IndirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.RadixPartitioner;
import io.siren.federate.core.io.vector.ShortVector;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.task.TaskContext;

import java.util.Collections;
import java.util.Objects;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * An operator that routes the {@link Batch} to multiple targets according to a partition key, by simply emitting {@link
 * RowSetOutput}.
 */
public class HashPartitionExchangeOperator
        extends AbstractExchangeOperator {

    private final Field partitionKey;

    private final TaskContext taskContext;

    /**
     * Each node becomes a single-element array, so output i is addressed to node i alone.
     */
    private final String[][] targetNodes;

    /**
     * Reused across batches and filled by partitionMappings with the exclusive end offset of each
     * partition in the mapping. Ends [3, 7] mean partition 0 is mappings[0..3) and partition 1 is
     * mappings[3..7).
     */
    private final int[] partitionEnds;

    public HashPartitionExchangeOperator(TaskContext taskExecutionContext, Field keyField, String[] targetNodes) {
        // The name is derived the same way as in HashPartitioningOperator, so it matches the
        // column that operator adds. A nullable key fails with an IllegalArgumentException.
        this.partitionKey = HashPartitioningOperator.createHashField(keyField);
        this.taskContext = Objects.requireNonNull(taskExecutionContext);
        this.targetNodes = new String[targetNodes.length][];
        for (int i = 0; i < targetNodes.length; i++) {
            this.targetNodes[i] = new String[] {targetNodes[i]};
        }
        this.partitionEnds = new int[targetNodes.length];
    }

    @Override
    protected String name() {
        return "hash_partition_exchange_operator";
    }

    @Override
    protected void onStart() {
        VectorContainer container = batch.getContainer();
        int[] mappings = computeMappings(container);
        int offset = 0;
        for (int i = 0; i < partitionEnds.length; i++) {
            if (partitionEnds[i] == 0) {
                // There is nothing to be read here for this partition
                continue;
            }
            // Project the RowSet using an IndirectRowSet
            IndirectRowSet indirectRowSet = new IndirectRowSet(container.snapshot(), mappings, offset, partitionEnds[i] - offset);
            offset = partitionEnds[i];
            // Generate a RowSetOutput with the target nodes
            RowSetOutput rowSetOutput = new RowSetOutput(indirectRowSet, Collections.emptyList(), targetNodes[i], taskContext);
            forward(rowSetOutput);
        }
    }

    /**
     * Compute the mapping of the partitions
     *
     * @param container input {@link VectorContainer}
     * @return row mappings grouped by partition
     */
    private int[] computeMappings(VectorContainer container) {
        // The partition column is removed and closed before any snapshot is taken, so it is never
        // sent to the targets.
        try (ValueVector partitionColumn = container.removeVector(partitionKey)) {
            // The partition column must be a ShortVector, as written by HashPartitioningOperator.
            return RadixPartitioner.partitionMappings(partitionEnds, (ShortVector) partitionColumn);
        }
    }
}
