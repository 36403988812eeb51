/*
 * Records which documents of one index leaf match, as bits in a FixedBitSet sized to the leaf's
 * maxDoc, and counts them. It implements LeafCollector so a BulkScorer can feed it directly;
 * scores are ignored and no value producer is offered. The iterator then returns the set doc ids
 * in ascending order, stopping after count of them.
 */
package io.siren.federate.core.collector;

import io.siren.federate.core.h.search.terms.BaseProducer;

import java.io.IOException;
import java.util.Optional;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.FixedBitSet;

public class BitSetCollector implements ResultCollector, LeafCollector {
  protected final FixedBitSet bits;
  protected int count = 0;


  public BitSetCollector(LeafReaderContext context) {
    // Sized to maxDoc so that any doc id the leaf can deliver, 0 to maxDoc-1, has a bit.
    this.bits = new FixedBitSet(context.reader().maxDoc());

  }

  @Override
  public void close() {

  }

  @Override
  public Optional<BaseProducer> asProducer() {
    return Optional.empty();
  }

  @Override
  public DocIterator iterator() {
    return new BitSetIterator();
  }

  public int getCount() {
    return this.count;
  }


  @Override
  public void setScorer(Scorable scorable) throws IOException {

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
      // Bounds iteration by the number of collect calls rather than by scanning the bits, so
      // hasNext needs no lookahead.
      return position < getCount();
    }

    @Override
    public int nextDoc() {
      // Example with bits {2,5}: -1 gives nextSetBit(0)=2, then nextSetBit(3)=5. The bounds check
      // keeps nextSetBit's argument below the set's length; past the last bit it returns
      // NO_MORE_DOCS.
      this.docId = (docId + 1) < bits.length() ? bits.nextSetBit(docId +1) : DocIdSetIterator.NO_MORE_DOCS;
      position += 1;
      return docId;
    }
  }

}
