/*
 * Extends the bit-set collector to also store each hit's score in a column indexed by document id,
 * allocated for the segment's maxDoc and released by close. Scores are stored as sortable ints, so
 * integer order matches float order. getProducer exposes the column as a one-value-per-document
 * term producer.
 */
package io.siren.federate.core.search.collector;

import io.siren.federate.core.io.buffer.BufferManager;
import io.siren.federate.core.io.vector.Int4Column;
import io.siren.federate.core.search.shard.term.TermProducer;

import java.io.IOException;
import java.util.Optional;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.NumericUtils;

public class ScoreCollector extends BitSetCollector {
    private final Int4Column vector;
    /**
     * Supplied by the bulk scorer through setScorer before collect is called; collect reads the
     * current document's score from it.
     */
    private Scorable scorer;

    public ScoreCollector(LeafReaderContext context, BufferManager wrapper) {
        super(context);
        this.vector = new Int4Column("_score", wrapper.getAllocator());
        this.vector.allocate(context.reader().maxDoc());
    }

    @Override
    public void close() {
        this.vector.close();
    }

    @Override
    public void setScorer(Scorable scorer) throws IOException {
        this.scorer = scorer;
    }

    @Override
    public void collect(int doc) throws IOException {
        super.collect(doc);

        // floatToSortableInt keeps ordering, so a score of 1.5 maps to a larger int than 0.5 and
        // the values can be compared without converting back.
        int score = NumericUtils.floatToSortableInt(scorer.score());
        this.vector.setInt(doc, 1, score);
    }

    @Override
    public Optional<TermProducer> getProducer() {

        // Reading is two-step: seekDocument loads the document's value into cachedHolder, and
        // getUInt8 then copies that value out.
        TermProducer producer = new TermProducer(null) {

            protected final NullableUInt8Holder cachedHolder = new NullableUInt8Holder();

            @Override
            protected void seekDocument(int atomicDocId) {
                vector.getUInt8(atomicDocId, cachedHolder);
            }

            @Override
            public void getHolder(int index, ValueHolder holder) {
                getUInt8(index, (NullableUInt8Holder) holder);
            }

            @Override
            public void getUInt8(int index, NullableUInt8Holder holder) {
                // getCount reports a single value per document, so 0 is the only valid index.
                assert index == 0;
                holder.value = cachedHolder.value;
                holder.isSet = cachedHolder.isSet;
            }

            @Override
            public int getCount() {
                return 1;
            }
        };

        return Optional.of(producer);
    }
}
