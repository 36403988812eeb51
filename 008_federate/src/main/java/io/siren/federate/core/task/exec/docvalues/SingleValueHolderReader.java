/*
 * Buffers the numeric values of one document as unsigned 64-bit holders and serves them by index
 * in narrower widths. advanceTo moves the wrapped DocValuesReader and fills terms with one
 * nextNullableUInt8 call per value. The read methods then copy from terms[index] without touching
 * the source. A missing document becomes a single unset entry at index 0, which is also what
 * isMissing checks.
 */
package io.siren.federate.core.task.exec.docvalues;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.elasticsearch.ElasticsearchException;

import io.siren.federate.core.util.ArrayUtil2;

public class SingleValueHolderReader extends AbstractDocValuesReader  {

    private final DocValuesReader docValues;
    private NullableUInt8Holder[] terms;

    public SingleValueHolderReader(DocValuesReader docValues) {
        // terms[0] exists from the start, so isMissing answers true before the first advanceTo,
        // since a new holder is unset.
        this.terms = new NullableUInt8Holder[1];
        this.terms[0] = new NullableUInt8Holder();
        this.docValues = docValues;
    }

    @Override
    public boolean isMissing() {
        return terms[0].isSet == 0;
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readAsUInt8(index, (NullableUInt8Holder) holder);
    }

    @Override
    public void readAsUInt8(int index, NullableUInt8Holder holder) {
        readNullableUInt8(index, holder);
    }

    @Override
    public void readNullableUInt8(int index, NullableUInt8Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.isSet = term.isSet;
        holder.value = term.value;
    }

    @Override
    public void readNullableUInt2(int index, NullableUInt2Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.isSet = term.isSet;
        // The narrowing cast keeps the low 16 bits, so a stored 70000 reads back as 4464.
        holder.value = (char) term.value;
    }

    @Override
    public void readNullableUInt4(int index, NullableUInt4Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.isSet = term.isSet;
        holder.value = (int) term.value;
    }

    /**
     * The non-nullable reads ignore isSet, so they assume the document is not missing.
     */
    @Override
    public void readUInt8(int index, UInt8Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.value = term.value;
    }

    @Override
    public void readUInt4(int index, UInt4Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.value = (int) term.value;
    }

    @Override
    public void readUInt2(int index, UInt2Holder holder) {
        NullableUInt8Holder term = terms[index];
        holder.value = (char) term.value;
    }

    @Override
    public void advanceTo(int atomicDocId) {
        try {
            docValues.advanceTo(atomicDocId);
            if (docValues.isMissing()) {
                this.valueCount = 1;
                // Only slot 0 is cleared; slots left over from an earlier document stay in place
                // but lie beyond the valueCount of 1.
                this.terms[0].isSet = 0;
            }
            else {
                this.valueCount = docValues.docValueCount();
                this.terms = ArrayUtil2.grow(terms, valueCount, () -> new NullableUInt8Holder());
                for (int i = 0; i < valueCount; ++i) {
                    docValues.nextNullableUInt8(terms[i]);
                }
            }
        }
        catch (IOException e1) {
            // Checked read errors from the source are rethrown unchecked, since advanceTo declares
            // none.
            throw new ElasticsearchException(e1);
        }
    }
}
