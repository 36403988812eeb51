/*
 * Reads every value that one field has in a document from a DocValuesReader and serves those
 * values as binary holders. advance moves the reader to the document, copies each value into a
 * reused array of BytesRef and sets valueCount; getValue and setBytesRef then hand out the values
 * by index. A document without a value still counts as one entry, marked as unset, so a cartesian
 * expansion yields a single null for this column instead of skipping the row.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.h.task.DocValuesReader;
import io.siren.federate.core.io.vector.VarBinaryHolder;

import java.io.IOException;

import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;

public class ArrayTermProducer extends BaseProducer {
    /**
     * The array only grows; entries at or beyond valueCount keep stale bytes from earlier
     * documents, and CartesianTupleProducer reads only indexes below valueCount.
     */
    private BytesRef[] values;
    private boolean hasNoValue;
    private final VarBinaryHolder scratchRef;
    private final DocValuesReader docValues;

    ArrayTermProducer(LeafReaderContext leafReaderContext, DocValuesReader docValues) {
        super(leafReaderContext);
        this.scratchRef = new VarBinaryHolder();
        this.docValues = docValues;
        // Starting empty means the first advance that finds values allocates the array.
        this.values = new BytesRef[0];
    }

    @Override
    public boolean isSet(int index) {
        return !this.hasNoValue;
    }

    /**
     * With 2 existing entries and a size of 5, a new array keeps those 2 BytesRef objects and adds
     * 3 fresh empty ones; a size of 2 or less returns the same array.
     */
    private BytesRef[] resizeValues(int size, BytesRef[] valueHolders) {
        if (valueHolders.length < size) {
            BytesRef[] copy = new BytesRef[size];
            System.arraycopy(valueHolders, 0, copy, 0, valueHolders.length);
            for (int i = valueHolders.length; i < size; i++) {
                copy[i] = new BytesRef();
            }
            return copy;
        }
        return valueHolders;
    }

    /**
     * The same scratch holder is written for every value, so each value is copied into its own
     * BytesRef; the target buffer is reused and replaced only when it is too small.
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
    public void advance(int atomicDocId) {
        try {
            this.docValues.setDocId(atomicDocId);

            if (this.docValues.hasValue()) {
                this.valueCount = this.docValues.valueCount();
                this.values = resizeValues(this.valueCount, this.values);
                // write is called once per value, and each copy goes into the next slot.
                for (int i = 0; i < this.valueCount; i++) {
                    this.docValues.write(this.scratchRef);
                    copyBytes(this.scratchRef.bytesRef, this.values[i]);
                }
                this.hasNoValue = false;
            } else {
                // The count is one rather than zero so that the one unset entry is still expanded.
                this.valueCount = 1;
                this.hasNoValue = true;
            }

        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    @Override
    public void getValue(int index, ValueHolder holder) {
        // The holder has to be a VarBinaryHolder, or the cast fails.
        setBytesRef(index, (VarBinaryHolder) holder);
    }

    @Override
    public void setBytesRef(int index, VarBinaryHolder bytesRef) {
        if (this.hasNoValue) {
            bytesRef.isSet = 0;
        } else {
            bytesRef.isSet = 1;
            // Hands out the stored BytesRef itself, not a copy, so it stays valid only until the
            // next advance overwrites it.
            bytesRef.bytesRef = this.values[index];
        }
    }
}
