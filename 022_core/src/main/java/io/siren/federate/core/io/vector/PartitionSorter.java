/*
 * Orders row positions by partition with a stable counting sort, using either a small partition
 * number read from a ShortVector or a hashed long key. Each entry point makes three passes: it
 * counts rows per partition into a histogram, turns those counts into starting offsets, then
 * rereads the input and drops each row index into its partition's next free slot. partitionOrder
 * returns the permutation as an int array, while hashPartition and scatterPartitions write it into
 * a SelectionBuffer. Readers are read twice, so each is reset between counting and placement.
 */
package io.siren.federate.core.io.vector;

import java.util.Arrays;

import io.siren.federate.core.common.VectorUtils;
import io.siren.federate.core.io.column.reader.LongValueReader;
import io.siren.federate.core.io.column.reader.ReaderFactory;
import io.siren.federate.core.io.column.reader.ShortValueReader;

import org.apache.lucene.util.hppc.BitMixer;

public class PartitionSorter {
    /**
     * Number of values returned per readPacked call; the unrolled loops index packedShortValues 0
     * to 3 by hand, so changing this alone breaks them.
     */
    private static final int UNROLL_FACTOR = 4;

    private PartitionSorter() {}

    /**
     * The caller's histogram is cleared first and needs an entry for every partition value in the
     * column, or indexing throws. Example with values [2,0,2,1] and a histogram of length 3:
     * counts [1,1,2] become offsets [0,1,2], placement gives mappings [1,3,0,2], and the histogram
     * ends as [1,2,4], each non-empty entry holding its partition's end offset.
     */
    public static int[] partitionOrder(int[] histogram, ShortVector partitionColumn) {
        int partitionColumnSize = partitionColumn.size();
        int[] mappings = new int[partitionColumnSize];

        Arrays.fill(histogram, 0);
        // Rows below roundedSize are read four at a time; the tail loop reads any remainder one by
        // one.
        int roundedSize = VectorUtils.roundToUnrollFactor(partitionColumnSize);
        short[] packedShortValues = new short[UNROLL_FACTOR];
        //calculate histogram
        ShortValueReader partitionReader = new ShortValueReader(partitionColumn);
        for (int i = 0; i < roundedSize; i += UNROLL_FACTOR) {
           partitionReader.readPacked(packedShortValues);

           histogram[packedShortValues[0]]++;
           histogram[packedShortValues[1]]++;
           histogram[packedShortValues[2]]++;
           histogram[packedShortValues[3]]++;
        }

        for (int i = roundedSize ; i < partitionColumnSize; i++) {
            short value = partitionReader.next();
            ++histogram[value];
        }
        // calculate partition offset
        int offset = 0;
        // Exclusive prefix sum: each non-empty entry becomes the slot where that partition starts.
        // Empty entries are skipped and stay 0, which is harmless because no row maps to them.
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
               int tmpOffset = histogram[i];
               histogram[i] = offset;
               offset += tmpOffset;
            }
        }

        // calculate mappings
        partitionReader.reset();
        for (int i = 0; i < roundedSize; i += UNROLL_FACTOR) {
            partitionReader.readPacked(packedShortValues);

            // Post-increment claims the partition's next free slot and advances it for the
            // partition's following row.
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
           short value = partitionReader.next();
           int partOffset = histogram[value]++;
           mappings[partOffset] = i;
       }
        return mappings;
    }

    public static int hashBucket(long value, int nbGroups) {
        // mixPhi spreads the key bits, the mask clears the sign bit so the remainder is never
        // negative, giving a bucket in [0, nbGroups); nbGroups of 0 raises ArithmeticException.
        return (BitMixer.mixPhi(value) & 0x7FFFFFFF) % nbGroups;
    }

    /**
     * Writes row indices into selection grouped by hash bucket, in original order within a bucket.
     * The returned histogram holds each non-empty bucket's end offset, so bucket b spans from the
     * previous non-empty end (or 0) up to histogram[b].
     */
    public static int[] hashPartition(int nbGroups, ValueVector keys, SelectionBuffer selection) {
        int nbKeys = keys.size();

        int[] histogram = new int[nbGroups];
        // calculate histogram
        LongValueReader keyReader = ReaderFactory.create(keys);
        for (int i = 0; i < nbKeys; i++) {
            ++histogram[hashBucket(keyReader.next(), nbGroups)];
        }

        // calculate partition offset
        int offset = 0;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
                int tmpOffset = histogram[i];
                histogram[i] = offset;
                offset += tmpOffset;
            }
        }

        // calculate mappings
        keyReader.reset();
        for (int i = 0 ; i < nbKeys; i++) {
            int value = hashBucket(keyReader.next(), nbGroups);
            int partOffset = histogram[value]++;
            selection.setValue(partOffset, 1, i);
        }
        selection.setValueCountSafe(nbKeys);
        return histogram;
    }

    /**
     * Same passes as partitionOrder, but the permutation goes into selection instead of a new
     * array, and histogram is left holding end offsets.
     */
    public static void scatterPartitions(int[] histogram,
                                         ShortVector partitionColumn,
                                         SelectionBuffer selection) {
        int partitionColumnSize = partitionColumn.size();
        int roundedSize = VectorUtils.roundToUnrollFactor(partitionColumnSize);
        Arrays.fill(histogram, 0);
        short[] packedShortValues = new short[UNROLL_FACTOR];
        // calculate the histogram
        ShortValueReader keyReader = new ShortValueReader(partitionColumn);
        for (int i = 0; i < roundedSize; i += UNROLL_FACTOR) {
            keyReader.readPacked(packedShortValues);

            histogram[packedShortValues[0]]++;
            histogram[packedShortValues[1]]++;
            histogram[packedShortValues[2]]++;
            histogram[packedShortValues[3]]++;
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            short value = keyReader.next();
            histogram[value]++;
        }

        // calculate partition offset
        int offset = 0;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] != 0) {
                int tmpOffset = histogram[i];
                histogram[i] = offset;
                offset += tmpOffset;
            }
        }

        // calculate mappings
        keyReader.reset();
        for (int i = 0; i < roundedSize; i += UNROLL_FACTOR) {
            keyReader.readPacked(packedShortValues);

            int partOffset = histogram[packedShortValues[0]]++;
            selection.setValue(partOffset,1, i);
            partOffset = histogram[packedShortValues[1]]++;
            selection.setValue(partOffset, 1, i + 1);
            partOffset = histogram[packedShortValues[2]]++;
            selection.setValue(partOffset, 1, i + 2);
            partOffset = histogram[packedShortValues[3]]++;
            selection.setValue(partOffset, 1, i + 3);
        }
        for (int i = roundedSize; i < partitionColumnSize; i++) {
            int partOffset = histogram[keyReader.next()]++;
            selection.setValue(partOffset, 1, i);
        }
        selection.setValueCountSafe(partitionColumnSize);
    }
}
