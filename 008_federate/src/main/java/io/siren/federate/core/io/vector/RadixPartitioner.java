/*
 * Groups row indices by partition with a counting sort, one call per operation. Each call counts
 * how often each partition id occurs into a histogram, then turns the counts into start offsets
 * with an exclusive prefix sum. A second pass over the same column places every row index at its
 * partition's next free slot. The result lists rows in ascending partition order and keeps their
 * original order inside each partition. partitionMappings returns that order as an int array,
 * scatterPartitions writes it into a selection vector, and partitionKeys first hashes long keys
 * into groups with hashToGroup.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import io.siren.federate.core.io.accessor.ColumnReader;
import io.siren.federate.core.io.accessor.ReaderFactory;
import io.siren.federate.core.io.accessor.ShortReader;
import io.siren.federate.core.util.NumericUtils2;

import org.apache.lucene.util.hppc.BitMixer;

public class RadixPartitioner {
    /**
     * Number of values fetched by each unpackShorts call; it must match the size of
     * packedShortValues and the four explicit increments in each unrolled loop.
     */
    private static final int UNROLL_WIDTH = 4;

    /**
     * Only static helpers; never instantiated.
     */
    private RadixPartitioner() {
    }

    /**
     * The caller supplies and reuses histogram, and its length must be greater than the largest
     * partition id, since each value is used directly as an index. A negative short or a too-large
     * id raises ArrayIndexOutOfBoundsException. In the returned array, mappings[k] is the original
     * row that lands at sorted position k.
     */
    public static int[] partitionMappings(int[] histogram, final ShortVector partitionColumn) {
        final int partitionColumnSize = partitionColumn.size();
        final int[] mappings = new int[partitionColumnSize];

        // Build the histogram
        Arrays.fill(histogram, 0);
        // The unrolled loop covers rows below roundedSize in steps of four, and the tail loop
        // reads the remaining rows one at a time; for a size of 10, eight rows go through the
        // unrolled loop and two through the tail.
        int roundedSize = NumericUtils2.roundDownTo4(partitionColumnSize);
        short[] packedShortValues = new short[UNROLL_WIDTH];
        ShortReader partitionReader = new ShortReader(partitionColumn);
        for (int i = 0; i < roundedSize; i += UNROLL_WIDTH) {
            partitionReader.unpackShorts(packedShortValues);
            histogram[packedShortValues[0]]++;
            histogram[packedShortValues[1]]++;
            histogram[packedShortValues[2]]++;
            histogram[packedShortValues[3]]++;
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            short value = partitionReader.readShort();
            histogram[value]++;
        }

        // Prefix sum the histogram
        int offset = 0;
        // This is an exclusive prefix sum: counts [2, 0, 3] become start offsets [0, 0, 2]. Zero
        // entries are skipped and stay 0, which is harmless because no row maps to an empty
        // partition.
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
                int tmpOffset = histogram[i];
                histogram[i] = offset;
                offset += tmpOffset;
            }
        }

        // Build the mappings
        partitionReader.reset();
        for (int i = 0; i < roundedSize; i += UNROLL_WIDTH) {
            partitionReader.unpackShorts(packedShortValues);

            // The post-increment takes the partition's current slot and advances it. A partition
            // starting at 2 with three rows fills slots 2, 3 and 4 in row order, which keeps the
            // sort stable.
            int partOffset = histogram[packedShortValues[0]]++;
            mappings[partOffset] = i;
            partOffset = histogram[packedShortValues[1]]++;
            mappings[partOffset] = i + 1;
            partOffset = histogram[packedShortValues[2]]++;
            mappings[partOffset] = i + 2;
            partOffset = histogram[packedShortValues[3]]++;
            mappings[partOffset] = i + 3;
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            short value = partitionReader.readShort();
            int partOffset = histogram[value]++;
            mappings[partOffset] = i;
        }

        // After placement, each non-empty histogram entry has advanced by its count, so it now
        // holds that partition's end offset.
        return mappings;
    }

    /**
     * Mixes the key's bits, then clears the sign bit so that % never yields a negative value; the
     * result lies in [0, nbGroups). An nbGroups of zero throws ArithmeticException.
     */
    public static int hashToGroup(long value, int nbGroups) {
        return (BitMixer.mixPhi(value) & 0x7FFFFFFF) % nbGroups;
    }

    /**
     * Uses the same counting sort as partitionMappings, but over hashed long keys and with a
     * histogram it allocates itself, sized nbGroups. The selection must accept positions up to
     * nbKeys - 1. The returned histogram holds each non-empty group's end offset.
     */
    public static int[] partitionKeys(int nbGroups, final ValueVector keys, final PlainIntVector selection) {
        int nbKeys = keys.size();
        int[] histogram = new int[nbGroups];

        // Build the histogram
        ColumnReader keyReader = ReaderFactory.create(keys);
        for (int i = 0; i < nbKeys; i++) {
            histogram[hashToGroup(keyReader.readLong(), nbGroups)]++;
        }

        // Prefix sum the histogram
        int offset = 0;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
                int tmpOffset = histogram[i];
                histogram[i] = offset;
                offset += tmpOffset;
            }
        }

        // Build the selection
        keyReader.reset();
        for (int i = 0; i < nbKeys; i++) {
            int value = hashToGroup(keyReader.readLong(), nbGroups);
            int partOffset = histogram[value]++;
            // Stores row index i at its group's next position, with the set flag 1.
            selection.setValue(partOffset, 1, i);
        }
        // The count is set only after every position has been written.
        selection.setValueCount(nbKeys);

        return histogram;
    }

    /**
     * Follows the same counting, prefix-sum and placement steps as partitionMappings, but writes
     * the row order into selection instead of returning an array. The same rules on the histogram
     * length and id range apply, and the histogram is left holding end offsets.
     */
    public static void scatterPartitions(int[] histogram, final ShortVector partitionColumn, final PlainIntVector selection) {
        final int partitionColumnSize = partitionColumn.size();
        final int roundedSize = NumericUtils2.roundDownTo4(partitionColumnSize);

        // Build the histogram
        Arrays.fill(histogram, 0);
        short[] packedShortValues = new short[UNROLL_WIDTH];
        ShortReader keyReader = new ShortReader(partitionColumn);
        for (int i = 0; i < roundedSize; i += UNROLL_WIDTH) {
            keyReader.unpackShorts(packedShortValues);
            histogram[packedShortValues[0]]++;
            histogram[packedShortValues[1]]++;
            histogram[packedShortValues[2]]++;
            histogram[packedShortValues[3]]++;
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            short value = keyReader.readShort();
            histogram[value]++;
        }

        // Prefix sum the histogram
        int offset = 0;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
                int tmpOffset = histogram[i];
                histogram[i] = offset;
                offset += tmpOffset;
            }
        }

        // Build the selection
        keyReader.reset();
        for (int i = 0; i < roundedSize; i += UNROLL_WIDTH) {
            keyReader.unpackShorts(packedShortValues);

            int partOffset = histogram[packedShortValues[0]]++;
            selection.setValue(partOffset, 1, i);
            partOffset = histogram[packedShortValues[1]]++;
            selection.setValue(partOffset, 1, i + 1);
            partOffset = histogram[packedShortValues[2]]++;
            selection.setValue(partOffset, 1, i + 2);
            partOffset = histogram[packedShortValues[3]]++;
            selection.setValue(partOffset, 1, i + 3);
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            int partOffset = histogram[keyReader.readShort()]++;
            selection.setValue(partOffset, 1, i);
        }

        // The selection ends up with exactly one entry per row of the partition column.
        selection.setValueCount(partitionColumnSize);
    }
}
