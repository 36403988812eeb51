/*
 * Exposes a numeric column of a TuplesInput as sorted multi-valued doc values, supporting forward
 * iteration as well as advance and advanceExact. indexTuples finds the largest batch size, then
 * stores the encoded positions of each document's non-null tuples in a per-document IntArrayList
 * and marks the document in docsWithValues. Each positioning method sets currentDoc and, for a
 * document with values, calls loadCurrentDocValues, which reads and sorts them for nextValue.
 * reset rewinds to before the first document so iteration can restart on the same index.
 */
package org.apache.lucene.index;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.util.ArrayHelper;
import io.siren.federate.core.io.collection.input.TupleBatch;
import io.siren.federate.core.io.collection.input.TuplesInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.util.Arrays;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.util.FixedBitSet;

public class TupleNumericDocValues extends AbstractTupleNumericDocValues {

    private final ColumnVector[] valueVectors;
    private final IntArrayList[] tupleOrdinalsByDoc;
    private final FixedBitSet docsWithValues;
    private final int valueColumn;

    private int maxPacketSize = -1;
    private int currentDoc = -1;
    private int currentPos;

    // values of the current document
    private long[] values;

    /**
     * One holder shared by all reads; each value is copied out of it before the next read.
     */
    private final NullableUInt8Holder valueHolder = new NullableUInt8Holder();

    public TupleNumericDocValues(final TuplesInput tuplesInput, final int docColumnIndex, final int valueColumnIndex, final int maxDoc) {
        super(tuplesInput, docColumnIndex, valueColumnIndex, maxDoc);
        this.valueColumn = valueColumnIndex;
        this.valueVectors = new ColumnVector[tuplesInput.size()];
        this.docsWithValues = new FixedBitSet(maxDoc);
        this.tupleOrdinalsByDoc = new IntArrayList[maxDoc];
        this.values = new long[0];
        indexTuples(tuplesInput, docColumnIndex);
    }

    @Override
    public void reset() {
        currentDoc = -1;
        currentPos = 0;
    }

    private void indexTuples(final TuplesInput tuplesInput, final int docColumnIndex) {
        for(final TupleBatch tupleCollectionInput : tuplesInput) {
            final int packetSize = tupleCollectionInput.getPacketSize();
            if(packetSize > maxPacketSize) {
                maxPacketSize = packetSize;
            }
        }

        // Ordinals are batchIndex * maxPacketSize + row, so this pass needs the final
        // maxPacketSize from the loop above.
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
                    // getAndSet reports the previous bit, so each document's list is created only
                    // once.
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
    public int nextDoc() {
        // The guard keeps nextSetBit from being asked past the last bit; it returns NO_MORE_DOCS
        // when no later document has values.
        currentDoc = currentDoc < docsWithValues.length()-1 ? docsWithValues.nextSetBit(currentDoc+1) : NO_MORE_DOCS;
        if (currentDoc != NO_MORE_DOCS) {
            loadCurrentDocValues();
        }
        return currentDoc;
    }

    @Override
    public int docID() {
        return currentDoc;
    }

    @Override
    public int advance(int target) {
        if (target >= docsWithValues.length()) {
            currentDoc = NO_MORE_DOCS;
            return NO_MORE_DOCS;
        }
        currentDoc = target;
        // A target without values moves on to the next document that has some, or to NO_MORE_DOCS.
        if (!docsWithValues.get(target)) {
            currentDoc = docsWithValues.nextSetBit(target);
        }
        if (currentDoc != NO_MORE_DOCS)  {
            loadCurrentDocValues();
        }
        return currentDoc;
    }

    @Override
    public boolean advanceExact(int target) {
        if (target >= this.docsWithValues.length()) {
            currentDoc = NO_MORE_DOCS;
            return false;
        }
        // currentDoc follows target even without values; docValueCount and nextValue are valid
        // only after a true return, since such documents have no list.
        currentDoc = target;
        if (docsWithValues.get(target)) {
            loadCurrentDocValues();
            return true;
        }
        return false;
    }

    @Override
    public int docValueCount() {
        return tupleOrdinalsByDoc[currentDoc].size();
    }

    @Override
    public long nextValue() {
        return values[currentPos++];
    }

    @Override
    public long cost() {
        return 0;
    }

    private final void loadCurrentDocValues() {
        final IntArrayList tupleOrds = tupleOrdinalsByDoc[currentDoc];
        final int size = tupleOrds.size();
        values = ArrayHelper.grow(values, size);
        int offset = 0;
        for(int i = 0; i < size; i++) {
            final int tupleOrdinal = tupleOrds.get(offset++);
            // Decodes the ordinal: with maxPacketSize 100, ordinal 205 reads row 5 of batch 2.
            final int sourceIndex = tupleOrdinal/maxPacketSize;
            final int sourceOrdinal = tupleOrdinal % maxPacketSize;
            valueVectors[sourceIndex].get(sourceOrdinal, valueHolder);
            values[i] = valueHolder.value;
        }
        // Values arrive in batch order, so they are sorted to give the ascending order that
        // SortedNumericDocValues readers expect.
        Arrays.sort(values, 0, size);
        currentPos = 0;
    }
}
