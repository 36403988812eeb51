/*
 * Lucene leaf collector that sets one bit per collected doc id in a fixed bit set and counts the
 * collect calls, then serves the result as a DocSet. Its iterator walks the set bits in ascending
 * order and supports a single mark to replay from. It can also flip bits, which changes the same
 * bit set that contains, firstDoc and lastDoc read.
 */
package io.siren.federate.core.task.collect;

import io.siren.federate.core.index.column.NamedColumn;

import java.io.IOException;
import java.util.Optional;

import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.FixedBitSet;

public class DocBitSetCollector implements DocSet, LeafCollector {
    protected final FixedBitSet bits;

    /**
     * Counts collect calls and is returned by size; flipping bits in the iterator does not change
     * it.
     */
    protected int count = 0;

    protected final int maxDoc;

    public DocBitSetCollector(int maxDoc) {
        this.maxDoc = maxDoc;
        this.bits = new FixedBitSet(maxDoc);
    }

    @Override
    public void close() {

    }

    @Override
    public Optional<NamedColumn> getColumn() {
        return Optional.empty();
    }

    @Override
    public DocIterator iterator() {
        return new BitSetIterator2();
    }

    @Override
    public boolean contains(int docId) {
        return bits.get(docId);
    }

    @Override
    public int firstDoc() {
        // FixedBitSet.nextSetBit returns NO_MORE_DOCS when no bit is set.
        return bits.nextSetBit(0);
    }

    @Override
    public int lastDoc() {
        // Scans backward from index maxDoc - 1 to the highest set bit.
        return bits.prevSetBit(bits.length() - 1);
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public int maxDoc() {
        return maxDoc;
    }

    @Override
    public void setScorer(Scorable scorable) throws IOException {

    }

    @Override
    public void collect(int doc) throws IOException {
        bits.set(doc);
        count++;
    }

    private class BitSetIterator2 implements DocIterator {

        // recall values for backwards operations
        private int reset = 0;
        /**
         * current is the last doc returned, and starting at -1 makes the first next scan from bit
         * 0. The reset field counts docs returned so far, and remaining is fixed at size() when
         * the iterator is made.
         */
        private int current = -1;
        private int remaining = size();
        private int mark = -1;
        private int markCount = 0;

        @Override
        public boolean hasNext() {
            // Ends by count, not by scanning bits: with 3 hits, the third next makes this false.
            return reset < remaining;
        }

        @Override
        public int next() {
            current = bits.nextSetBit(current + 1);
            reset++;
            return current;
        }

        @Override
        public int hitsFromMark() {
            return reset - markCount;
        }

        @Override
        public void mark() {
            mark = current;
            markCount = reset;
        }

        @Override
        public void reset() {
            // Example: with doc 5 returned as the second hit, mark is called, then next returns 9
            // and 12. Reset sets current to 5 and the count to 2, so next returns 9 again.
            current = mark;
            reset = markCount;
        }

        @Override
        public void flip(int docId) {
            // Clears or sets the doc's bit, shrinks remaining by one and steps the returned count
            // back, never below zero.
            bits.flip(docId);
            remaining--;
            reset = reset == 0 ? 0 : reset - 1;
        }
    }

}
