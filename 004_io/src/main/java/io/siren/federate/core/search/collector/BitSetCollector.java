/*
 * Collects the matching document ids of one index segment into a bit set sized to the segment's
 * maxDoc, counting hits as they arrive. The iterator returns set bits in ascending order and stops
 * after as many calls as there were hits. It produces no term values, and closing releases
 * nothing.
 */
package io.siren.federate.core.search.collector;

import io.siren.federate.core.search.shard.term.TermProducer;

import java.io.IOException;
import java.util.Optional;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.FixedBitSet;

public class BitSetCollector implements DocCollector, LeafCollector {

    private final FixedBitSet bits;

    /**
     * Incremented on each collect call; the iterator uses it as its stopping point, and the leaf
     * factories report it as the hit count.
     */
    protected int count = 0;

    public BitSetCollector(LeafReaderContext context) {
        this.bits = new FixedBitSet(context.reader().maxDoc());
    }

    @Override
    public void close() {
        /* no-op */
    }

    @Override
    public Optional<TermProducer> getProducer() {
        return Optional.empty();
    }

    @Override
    public DocIterator iterator() {
        return new BitSetIterator();
    }

    public int getCount() {
        return count;
    }

    @Override
    public void setScorer(Scorable scorer) throws IOException {
        /* no-op */
    }

    @Override
    public void collect(int doc) throws IOException {
        bits.set(doc);
        count++;
    }

    private class BitSetIterator implements DocIterator {

        private int position = 0;
        private int docId = -1;

        @Override
        public boolean hasNext() {
            // Ends by count rather than by scanning bits, so a caller must check hasNext before
            // each nextDoc.
            return position < getCount();
        }

        @Override
        public int nextDoc() {
            int docId = this.docId;
            // Guards nextSetBit against an index at or past the bit set's length; there
            // NO_MORE_DOCS is returned.
            docId = docId + 1 < bits.length() ? bits.nextSetBit(docId + 1) : DocIdSetIterator.NO_MORE_DOCS;
            this.docId = docId;
            position++;
            return this.docId;
        }
    }
}
