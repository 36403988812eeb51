/*
 * Exposes a binary column of a TuplesInput as sorted multi-valued doc values with random access
 * through advanceExact. indexTuples first finds the largest batch size, then records the encoded
 * positions of each document's non-null tuples in a per-document IntArrayList. advanceExact loads
 * the current document's holders from the column vectors and sorts them in unsigned byte order;
 * nextValue then copies them one at a time into a shared BytesRef. reset only rewinds the cursor.
 */
package org.apache.lucene.index;

import com.carrotsearch.hppc.IntArrayList;
import com.google.common.primitives.UnsignedBytes;

import io.siren.federate.core.util.ArrayHelper;
import io.siren.federate.core.io.collection.input.TupleBatch;
import io.siren.federate.core.io.collection.input.TuplesInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

public class TupleBinaryDocValues extends AbstractTupleBinaryDocValues {

    private final ColumnVector[] valueVectors;
    /**
     * One list per document, null until that document gets its first non-null value.
     */
    private final IntArrayList[] tupleOrdinalsByDoc;
    private final FixedBitSet docsWithValues;
    private final int valueColumn;

    private int maxPacketSize = -1;
    private int currentDoc = -1;
    private int currentPos;

    // holders for the current document values
    private NullableVarBinaryHolder[] values;

    private final BytesRef reusableRef = new BytesRef();

    public TupleBinaryDocValues(final TuplesInput tuplesInput, final int docColumnIndex, final int valueColumnIndex, final int maxDoc) {
        super(tuplesInput, docColumnIndex, valueColumnIndex, maxDoc);
        this.valueColumn = valueColumnIndex;
        this.valueVectors = new ColumnVector[tuplesInput.size()];
        this.docsWithValues = new FixedBitSet(maxDoc);
        this.tupleOrdinalsByDoc = new IntArrayList[maxDoc];
        this.values = new NullableVarBinaryHolder[0];
        indexTuples(tuplesInput, docColumnIndex);
    }

    @Override
    public void reset() {
        currentDoc = -1;
        currentPos = 0;
    }

    private void indexTuples(final TuplesInput tuplesInput, final int docColumnIndex) {
        for(final TupleBatch collectionInput : tuplesInput) {
            final int packetSize = collectionInput.getPacketSize();
            if(packetSize > maxPacketSize) {
                maxPacketSize = packetSize;
            }
        }

        // The first pass must finish before any ordinal is assigned, since each ordinal is
        // batchIndex * maxPacketSize + row.
        int sourceCount = 0;
        int tupleOrdinal = 0;
        for(final TupleBatch collectionInput : tuplesInput) {
            final ColumnVector valueVector = collectionInput.getVector(valueColumn);
            valueVectors[sourceCount++] = valueVector;
            final ColumnVector docVector = collectionInput.getVector(docColumnIndex);
            final ColumnVector.DocIterator docIterator = docVector.iterator();
            while(docIterator.next()) {
                final int cursor = docIterator.getIndex();
                final int docId = (int) docIterator.current().value;
                // we ignore null values
                if(valueVector.isNull(cursor) == false) {
                    // getAndSet returns the previous bit, so the list is created only on a
                    // document's first value.
                    if(docsWithValues.getAndSet(docId) == false) {
                        tupleOrdinalsByDoc[docId] = new IntArrayList();
                    }
                    tupleOrdinalsByDoc[docId].add(tupleOrdinal);
                }
                tupleOrdinal++;
            }
            // align ordinals on the packet size so that they map back to their source
            tupleOrdinal = sourceCount * maxPacketSize;
        }
    }
    
    @Override
    public boolean advanceExact(int target) {
        if (target >= this.docsWithValues.length()) {
            // Integer.MAX_VALUE is the value of NO_MORE_DOCS.
            currentDoc = Integer.MAX_VALUE;
            return false;
        }
        // currentDoc moves to target even when it has no values.
        currentDoc = target;

        if (docsWithValues.get(target)) {
            loadCurrentDocValues();
            return true;
        }
        return false;
    }

    @Override
    public int docValueCount() {
        // Valid only after advanceExact returned true, because documents without values have no
        // list.
        return tupleOrdinalsByDoc[currentDoc].size();
    }

    @Override
    public BytesRef nextValue() {
        final NullableVarBinaryHolder value = values[currentPos++];
        final int length = value.end - value.start;
        // The returned BytesRef is shared, so the next call overwrites its bytes; a caller that
        // keeps a value must copy it.
        reusableRef.bytes = ArrayHelper.grow(reusableRef.bytes, length);
        value.buffer.getBytes(value.start, reusableRef.bytes,0,length);
        reusableRef.offset = 0;
        reusableRef.length = length;
        return reusableRef;
    }

    private final void loadCurrentDocValues() {
        final IntArrayList tupleOrds = tupleOrdinalsByDoc[currentDoc];
        final int size = tupleOrds.size();
        values = ArrayHelper.grow(values, size, NullableVarBinaryHolder::new);
        int offset = 0;
        for(int i = 0; i < size; i++) {
            final int tupleOrdinal = tupleOrds.get(offset++);
            // Decodes the ordinal: with maxPacketSize 100, ordinal 205 reads row 5 of batch 2.
            final int sourceIndex = tupleOrdinal/maxPacketSize;
            final int sourceOrdinal = tupleOrdinal % maxPacketSize;
            // Each holder is filled with the buffer, start and end of one value; the bytes are
            // copied out only in nextValue.
            valueVectors[sourceIndex].get(sourceOrdinal, (ValueHolder) values[i]);
        }
        // Sorting the holders gives the ascending byte order in which sorted binary doc values are
        // read.
        Arrays.sort(values, 0, size, byteComparator);
        currentPos = 0;
    }

    private final static UnsignedBytesComparator byteComparator = new UnsignedBytesComparator();

    /**
     * Orders values byte by byte as unsigned, then by length, so [0x01] comes before [0x01,0x00]
     * and [0x80] after [0x7F], because bytes compare as 0..255.
     */
    private static class UnsignedBytesComparator implements Comparator<NullableVarBinaryHolder> {

        public int compareBytes(NullableVarBinaryHolder h1, NullableVarBinaryHolder h2) {
            final ArrowBuf b1 = h1.buffer;
            final int o1 = h1.start;
            final int l1 = h1.end - h1.start;
            final ArrowBuf b2 = h2.buffer;
            final int o2 = h2.start;
            final int l2 = h2.end - h2.start;
            final int minLen = Math.min(l1, l2);
            for (int i = 0; i < minLen; i++) {
                final int result = UnsignedBytes.compare(b1.getByte(o1+i), b2.getByte(o2+i));
                if (result != 0) {
                    return result;
                }
            }
            // When all shared bytes are equal, the shorter value is smaller.
            return l1 - l2;
        }

        @Override
        public int compare(NullableVarBinaryHolder o1, NullableVarBinaryHolder o2) {
            return compareBytes(o1, o2);
        }
    }

}
