/*
 * Buffers all binary values of one document. advanceTo pulls each value from the wrapped
 * DocValuesReader through a shared holder and copies it into a reused BytesRef array.
 * readVarBinary then hands out those entries by index. A missing document is stored as one unset
 * entry, so callers still read exactly one slot.
 */
package io.siren.federate.core.task.exec.docvalues;

import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.util.ArrayUtil2;

import java.io.IOException;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;

public class BinaryDocValuesAdapter extends AbstractDocValuesReader  {

    private BytesRef[] values;
    private boolean missing;
    private final DocValuesReader docValues;

    private final BytesRefHolder valueHolder = new BytesRefHolder();

    protected BinaryDocValuesAdapter(DocValuesReader docValues) {
        this.docValues = docValues;
        this.values = new BytesRef[0];
    }

    @Override
    public boolean isMissing() {
        return this.missing;
    }

    /**
     * Reuses target's array when it fits, or else allocates exactly sourceLen bytes; the copy
     * starts at offset 0, so the source's offset is dropped.
     */
    private void copyBytes(BytesRef source, BytesRef target) {
        int sourceLen = source.length;
        if (target.bytes.length < sourceLen) {
            target.bytes = new byte[sourceLen];
        }
        System.arraycopy(source.bytes, source.offset, target.bytes, 0, sourceLen);
        target.offset = 0;
        target.length = sourceLen;
    }

    @Override
    public void advanceTo(int atomicDocId) {
        try {
            docValues.advanceTo(atomicDocId);
            if (docValues.isMissing()) {
                this.valueCount = 1;
                this.missing = true;
            }
            else {
                this.valueCount = docValues.docValueCount();
                // values must hold at least valueCount entries for the loop below; the slots are
                // kept across documents and overwritten on each advance.
                values = ArrayUtil2.grow(values, valueCount, () -> new BytesRef());
                for (int i = 0; i < valueCount; ++i) {
                    docValues.nextVarBinary(valueHolder);
                    copyBytes(valueHolder.bytes, values[i]);
                }
                this.missing = false;
            }
        }
        catch (IOException e1) {
            throw new ElasticsearchException(e1);
        }
    }

    @Override
    public void read(int index, ValueHolder holder) {
        readVarBinary(index, (BytesRefHolder) holder);
    }

    @Override
    public void readAsUInt8(int index, NullableUInt8Holder holder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readVarBinary(int index, BytesRefHolder bytesRef) {
        if (missing) {
            bytesRef.isSet = 0;
        }
        else {
            bytesRef.isSet = 1;
            // Hands out the stored BytesRef itself, whose bytes the next advanceTo overwrites.
            bytesRef.bytes = values[index];
        }
    }
}
