/*
 * Extends the bit set collector so that, besides marking each matching document, it stores that
 * document's score in an off-heap int vector indexed by doc id. The scorer must be set before
 * collect is called, as Lucene's collection does. asProducer exposes those stored scores as a
 * single-valued BaseProducer: advance loads the score of a doc id and the getters copy it out.
 * Every producer shares the vector, so they are only usable until close releases it.
 */
package io.siren.federate.core.collector;

import io.siren.federate.core.h.search.terms.BaseProducer;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.vector.NonNullableIntVector;

import java.io.IOException;
import java.util.Optional;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.NumericUtils;

public class ScoreCollector extends BitSetCollector {

  /**
   * Holds one slot per doc id of the leaf, allocated from the given buffer manager's allocator.
   */
  private final NonNullableIntVector scoreVector;
  private Scorable scorer;

  public ScoreCollector(LeafReaderContext context, BufferManager wrapper) {
    super(context);

    this.scoreVector = new NonNullableIntVector("_score", wrapper.getAllocator());
    scoreVector.allocateWithCapacity(context.reader().maxDoc());
  }

  @Override
  public void close() {
    // Releases the vector's buffers; the bit set needs no release.
    scoreVector.close();
  }


  @Override
  public void setScorer(Scorable scorer) throws IOException {
    this.scorer = scorer;
  }

  @Override
  public void collect(final int doc) throws IOException {
    // The bit and the count are updated first, so a score write failure still leaves the document
    // marked.
    super.collect(doc);
    // scores are stored as sortable ints
    int score = NumericUtils.floatToSortableInt(scorer.score());
    // floatToSortableInt maps floats to ints that keep their order, so stored scores compare and
    // sort as plain integers; the slot is marked set with isSet 1.
    scoreVector.writeNullableLong(doc, 1, score);
  }

  @Override
  public Optional<BaseProducer> asProducer() {
    // The base gets no leaf context because all values come from the score vector; each call
    // builds a new producer with its own current holder.
    BaseProducer producer = new BaseProducer(null) {
      protected final NullableUInt8Holder current = new NullableUInt8Holder();

      @Override
      public boolean isSet(int index) {
        // A document has exactly one score, so only index 0 is valid.
        assert(index == 0);
        return this.current.isSet > 0;
      }

      @Override
      public void advance(int atomicDocId) {
        // Loads the score stored for this doc id, including its set flag, into current; later
        // getters read from current, so advance must be called first.
        scoreVector.readNullableUInt8(atomicDocId, current);
      }

      @Override
      public void getValue(int index, ValueHolder holder) {
        this.getNullableUInt8(index, (NullableUInt8Holder)holder);
      }

      @Override
      public void getNullableUInt8(int index, NullableUInt8Holder holder) {
        assert(index == 0);
        holder.value = this.current.value;
        holder.isSet = this.current.isSet;
      }

      @Override
      public void setNullableUInt4(int index, NullableUInt4Holder holder) {
        assert(index == 0);
        // Narrowing the 64-bit value to int gives back the low 32 bits where the sortable score
        // int was written.
        holder.value = (int)this.current.value;
        holder.isSet = this.current.isSet;
      }

      @Override
      public void getNullableUInt2(int index, NullableUInt2Holder holder) {
        assert(index == 0);
        holder.value = (char)this.current.value;
        holder.isSet = this.current.isSet;
      }

      @Override
      public int getValueCount() {
        // Overrides the base count, which this producer never assigns, with the fixed single score
        // per document.
        return 1;
      }
    };
    return Optional.of(producer);
  }

}
