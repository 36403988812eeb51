package io.siren.federate.core.tap.operator;

import io.siren.federate.core.io.rowset.IndirectRowSet;
import io.siren.federate.core.io.rowset.RowSetOutput;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.reader.UInt2Reader;
import io.siren.federate.core.io.vector.BaseVector;
import io.siren.federate.core.tap.TaskExecutionContext;
import io.siren.federate.core.util.Alignment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * Partitions a batch using the former hash partition column present in the container.
 */
public class PartitionOperator extends DataOperator {

    /**
     * The column to be used for partitioning.
     */
    private final Field partitionField;
    /**
     * The total number of partitions
     */
    private final int totalPartitions;
    /**
     * The number of partitions for each node
     */
    private final int partitionsPerNode;
    /** The information relative to the task being executed */
    private final TaskExecutionContext taskContext;
    /** An array of the nodes names of this task's source */
    private final String[] targetNodes;

    /**
     * Internal counters for the number of elements in each partitions.
     * We keep a reference to it so we don't need to allocate it every time.
     */
    private int[] partitionCounts;

    public PartitionOperator(TaskExecutionContext taskExecutionContext, Field keyField, int numberOfPartitionsPerNode, String[] targetNodes) {
        // The partition column name is derived from the key exactly as in HashPartitionOperator,
        // so this operator finds the column written there.
        this.partitionField = HashPartitionOperator.createPartitionField(keyField);
        // For example, 5 partitions per node on 2 nodes give 10 partitions, numbered 0 to 9.
        this.totalPartitions = numberOfPartitionsPerNode * targetNodes.length;
        this.partitionsPerNode = numberOfPartitionsPerNode;
        this.taskContext = Objects.requireNonNull(taskExecutionContext);
        this.targetNodes = targetNodes;
    }

    @Override
    public void flush() {
        VectorContainer container = batch.getContainer();
        // On return, each non-empty partition's entry in partitionCounts holds the end of its
        // slice in mappings, because the scatter pass advanced each start past that partition's
        // rows.
        int[] mappings = computePartitionMappings(container);

        try {
            int offset = 0;
            for (int i = 0; i < totalPartitions; i++) {
                // Empty partitions are skipped and do not move offset. Partition i covers
                // mappings[offset, partitionCounts[i]).
                if (partitionCounts[i] != 0) {
                    // Each emitted row set gets its own copy of the container. The original is
                    // closed in the finally block once every partition has been emitted.
                    IndirectRowSet indirectRowSet = new IndirectRowSet(VectorContainer.copy(container), mappings, offset, partitionCounts[i] - offset);
                    offset = partitionCounts[i];
                    // The partition path is indexed in the partition that contains it.
                    // For instance, if the data is divided in 10 partitions, 2 nodes => 5 partitions per node, sub-partition 6 will be stored in index 1 of the second node
                    List<String> path = Collections.singletonList(Integer.toString(i % partitionsPerNode));
                    // For example, with 5 partitions per node, partition 6 goes to targetNodes[1]
                    // under path "1".
                    String[] partitionNode = {targetNodes[i / partitionsPerNode]};
                    RowSetOutput rowSetOutput = new RowSetOutput(
                            indirectRowSet,
                            path,
                            partitionNode,
                            this.taskContext);
                    emit(rowSetOutput);
                }
            }
        } finally {
            // Runs even if emit throws, so the original container is always released.
            container.close();
        }
    }

    /**
     * Computes how the current batch must be split to produce a new batch for each partition.
     * The output is an integer array with one entry per row, where the row indices of each partition are stored contiguously.
     * <p>
     * For instance, assuming that the partition column is the following:
     * [0, 2, 1, 0]
     * and no elements have been disposed, the output array would be next:
     * [0, 3, 2, 1]
     *
     * @return The row indices ordered by partition
     */
    private int[] computePartitionMappings(VectorContainer container) {
        // Initialize elements counts
        if (partitionCounts != null && partitionCounts.length >= totalPartitions) {
            // The array is reused across batches. Clearing it whole also zeroes any entries beyond
            // totalPartitions.
            Arrays.fill(partitionCounts, 0);
        } else {
            partitionCounts = new int[totalPartitions];
        }

        int[] mappings;
        // The partition column is removed so it is not part of the emitted rows, and it is closed
        // once the mappings are built.
        try (BaseVector partitionColumn = container.removeVector(partitionField)) {
            // it's expected that the vectors don't contained 'deleted' elements.
            int partitionColumnSize = partitionColumn.getValueCount();
            mappings = new int[partitionColumnSize];

            // Rows below roundedSize are read four at a time; the remaining rows are read one by
            // one.
            int roundedSize = Alignment.alignDown(partitionColumnSize);
            short[] packedShortValues = new short[4];

            UInt2Reader partitionReader = new UInt2Reader(partitionColumn);
            for (int i = 0; i < roundedSize; i += 4) {
                partitionReader.readFourShorts(packedShortValues);
                // partitionCounts contains the number of elements for each partition from the beginning of the vector
                partitionCounts[packedShortValues[0]]++;
                partitionCounts[packedShortValues[1]]++;
                partitionCounts[packedShortValues[2]]++;
                partitionCounts[packedShortValues[3]]++;
            }
            for (int i = roundedSize; i < partitionColumnSize; i++) {
                short value = partitionReader.readShort();
                // partitionCounts contains the number of elements for each partition from the beginning of the vector
                partitionCounts[value]++;
            }

            // Compute the partition positions based on the number of elements in each partition.
            int offset = 0;
            // Exclusive prefix sum that turns counts into start positions. For example, counts [2,
            // 0, 1, 1] become [0, 0, 2, 3]; empty partitions keep 0.
            for (int i = 0; i < totalPartitions; i++) {
                if (partitionCounts[i] != 0) {
                    int tmpOffset = partitionCounts[i];
                    // partitionCounts contains the index of the first element for each partition from the beginning of the vector
                    partitionCounts[i] = offset;
                    offset += tmpOffset;
                }
            }

            // The second pass needs a fresh reader, because the first pass consumed the previous
            // one.
            partitionReader = new UInt2Reader(partitionColumn);
            // Populate mappings array with incremented position each time an element is found for that partition
            for (int i = 0; i < roundedSize; i += 4) {
                partitionReader.readFourShorts(packedShortValues);
                // partitionCounts contains the index of the next position to update for every partition, it gets updated every time a slot in that partition is filled
                int partOffset = partitionCounts[packedShortValues[0]]++;
                mappings[partOffset] = i;
                partOffset = partitionCounts[packedShortValues[1]]++;
                mappings[partOffset] = i + 1;
                partOffset = partitionCounts[packedShortValues[2]]++;
                mappings[partOffset] = i + 2;
                partOffset = partitionCounts[packedShortValues[3]]++;
                mappings[partOffset] = i + 3;
            }
            for (int i = roundedSize; i < partitionColumnSize; i++) {
                short value = partitionReader.readShort();
                // partitionCounts contains the index of the next position to update for every partition, it gets updated every time a slot in that partition is filled
                int partOffset = partitionCounts[value]++;
                mappings[partOffset] = i;
            }
        }

        return mappings;
    }
}
