/*
 * Adapts Lucene SortedNumericDocValues to DocValuesReader, handing each value of the current
 * document out as a 64-, 32- or 16-bit unsigned holder. advanceTo uses advanceExact to record
 * presence and count. Each next call then consumes one value from the source, so a document's
 * values are read by calling it docValueCount() times after advanceTo. Nullable variants write an
 * unset holder for a missing document; the plain variants assume one is present.
 */
package io.siren.federate.core.task.exec.docvalues;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.ElasticsearchException;

public class SortedNumericDocValuesReader implements DocValuesReader {

    private final SortedNumericDocValues docValues;
    private int valueCount;

    private boolean missing;

    public SortedNumericDocValuesReader(SortedNumericDocValues docValues) {
        this.docValues = docValues;
    }

    @Override
    public void advanceTo(int atomicDocId) {
        try {
            // Lucene's advanceExact expects target ids that never go backwards.
            if (docValues.advanceExact(atomicDocId)) {
                this.valueCount = docValues.docValueCount();
                this.missing = false;
            }
            else {
                valueCount = 1;
                this.missing = true;
            }
        }
        catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    @Override
    public boolean isMissing() {
        return missing;
    }

    @Override
    public int docValueCount() {
        return valueCount;
    }

    @Override
    public void nextNullableUInt8(NullableUInt8Holder holder) throws IOException {
        if (missing) {
            holder.isSet = 0;
        }
        else {
            holder.value = docValues.nextValue();
            holder.isSet = 1;
        }
    }

    @Override
    public void nextNullableUInt4(NullableUInt4Holder holder) throws IOException {
        if (missing) {
            holder.isSet = 0;
        }
        else {
            // The cast to int keeps the low 32 bits of the long, so 4294967297 (2^32+1) becomes 1.
            holder.value = (int) docValues.nextValue();
            holder.isSet = 1;
        }
    }

    @Override
    public void nextNullableUInt2(NullableUInt2Holder holder) throws IOException {
        if (missing) {
            holder.isSet = 0;
        }
        else {
            // The value is narrowed through int to char, keeping the low 16 bits, so 70000 becomes
            // 4464.
            holder.value = (char) (int) docValues.nextValue();
            holder.isSet = 1;
        }
    }

    @Override
    public void nextUInt8(UInt8Holder holder) throws IOException {
        // Precondition: the current document has values; this check runs only when assertions are
        // enabled.
        assert !missing;
        holder.value = docValues.nextValue();
    }

    @Override
    public void nextUInt4(UInt4Holder holder) throws IOException {
        assert !missing;
        holder.value = (int) docValues.nextValue();
    }

    @Override
    public void nextUInt2(UInt2Holder holder) throws IOException {
        assert !missing;
        holder.value = (char) (int) docValues.nextValue();
    }
}
