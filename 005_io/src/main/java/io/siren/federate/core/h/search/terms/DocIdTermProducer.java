/*
 * Supplies the segment-local id of the current hit as a column with exactly one value that is
 * always set; advance stores the id and the getters copy it into the holder.
 */
package io.siren.federate.core.h.search.terms;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.index.LeafReaderContext;

public class DocIdTermProducer extends BaseProducer {
    private int docId;

    public DocIdTermProducer(LeafReaderContext reader) {
        super(reader);
    }

    @Override
    public boolean isSet(int index) {
        return true;
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        // The holder has to be a NullableUInt8Holder, or the cast fails.
        setNullableUInt8(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void setNullableUInt8(int index, NullableUInt8Holder holder) {
        holder.isSet = 1;
        // The int doc id is widened into the holder's long value.
        holder.value = this.docId;
    }

    @Override
    public void getUInt4(int index, UInt4Holder holder) {
        holder.value = this.docId;
    }

    @Override
    public void advance(int atomicDocId) {
        this.docId = atomicDocId;
    }

    @Override
    public int getValueCount() {
        // Exactly one value per document, so this column never multiplies the number of tuples in
        // a cartesian expansion.
        return 1;
    }
}
