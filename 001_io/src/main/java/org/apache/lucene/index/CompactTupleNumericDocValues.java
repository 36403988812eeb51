/*
 * Exposes a numeric column of a TuplesInput as sorted multi-valued doc values, using one flat
 * ordinal array sliced by document instead of one list per document. The constructor runs
 * indexTuples, which counts the non-null values of each document, turns those counts into start
 * offsets in docOffsets, then fills tupleOrdinals with encoded tuple positions. nextDoc, advance
 * and advanceExact move currentDoc and call loadCurrentDocValues, which decodes those positions
 * into values and sorts them for nextValue. reset rewinds the cursor without rebuilding the index.
 */
package org.apache.lucene.index;

import io.siren.federate.core.util.ArrayHelper;
import io.siren.federate.core.io.collection.input.TupleBatch;
import io.siren.federate.core.io.collection.input.TuplesInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.util.Arrays;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.util.BitSet;
import org.apache.lucene.util.FixedBitSet;

public class CompactTupleNumericDocValues extends AbstractTupleNumericDocValues {

    private final ColumnVector[] valueVectors;
    /**
     * Start offset of each document's slice in tupleOrdinals; the extra last slot holds the total
     * count, so the end of a slice can be read from a later entry.
     */
    private final int[] docOffsets;
    /**
     * Encoded tuple positions grouped by document; a null entry marks a slot that the second
     * indexing pass has not filled yet.
     */
    private final Integer[] tupleOrdinals;
    private final BitSet docsWithValues;
    private final int valueColumn;

    /**
     * Largest batch size; ordinals are encoded as batchIndex * maxPacketSize + row, so with 100,
     * ordinal 205 is row 5 of batch 2.
     */
    private int maxPacketSize = -1;
    private int currentDoc = -1;
    private int currentPos;

    // values of the current document
    private long[] values;

    private final NullableUInt8Holder valueHolder = new NullableUInt8Holder();

    public CompactTupleNumericDocValues(final TuplesInput tuplesInput, final int docColumnIndex, final int valueColumnIndex, final int maxDoc) {
        super(tuplesInput, docColumnIndex, valueColumnIndex, maxDoc);
        this.valueColumn = valueColumnIndex;
        this.valueVectors = new ColumnVector[tuplesInput.size()];
        this.docsWithValues = new FixedBitSet(maxDoc);
        this.docOffsets = new int[maxDoc +1];
        this.tupleOrdinals = new Integer[tuplesInput.getTupleCount()];
        this.values = new long[0];
        indexTuples(tuplesInput, docColumnIndex);
    }

    @Override
    public void reset() {
        currentDoc = -1;
        currentPos = 0;
    }

    private void indexTuples(final TuplesInput tuplesInput, final int docColumnIndex) {
        // 1st pass to compute offsets
        int sourceCount = 0;
        for(final TupleBatch collectionInput : tuplesInput) {
            final ColumnVector valueVector = collectionInput.getVector(valueColumn);
            valueVectors[sourceCount++] = valueVector;
            final int packetSize = collectionInput.getPacketSize();
            if(packetSize > maxPacketSize) {
                maxPacketSize = packetSize;
            }
            final ColumnVector docColumn = collectionInput.getVector(docColumnIndex);
            final ColumnVector.DocIterator docIterator = docColumn.iterator();
            while(docIterator.next()) {
                final int cursor = docIterator.getIndex();
                final int docId = (int) docIterator.current().value;
                // we ignore null values
                if(valueVector.isNull(cursor) == false) {
                    docOffsets[docId]++;
                    docsWithValues.set(docId);
                }
            }
        }
        // Exclusive prefix sum: counts [2,0,1] plus the trailing 0 become offsets [0,2,2,3].
        int shift = 0;
        for (int docId = 0; docId < docOffsets.length; docId++) {
            final int ptr = docOffsets[docId];
            docOffsets[docId] = shift;
            shift += ptr;
        }
        // 2nd pass to index values
        int tupleOrdinal = 0;
        sourceCount = 0;
        for(final TupleBatch collectionInput : tuplesInput) {
            final ColumnVector valueVector = collectionInput.getVector(valueColumn);
            final ColumnVector docColumn = collectionInput.getVector(docColumnIndex);
            final ColumnVector.DocIterator docIterator = docColumn.iterator();
            while(docIterator.next()) {
                final int cursor = docIterator.getIndex();
                final int docId = (int) docIterator.current().value;
                // we ignore null values
                if(valueVector.isNull(cursor) == false) {
                    int offset = docOffsets[docId];
                    // Tuples of the same document fill consecutive slots from the document's start
                    // offset, so the probe stops at the first free slot inside that document's
                    // slice.
                    while(tupleOrdinals[offset] != null) { // save values in free slots
                        offset++;
                    }
                    tupleOrdinals[offset] = tupleOrdinal;
                }
                tupleOrdinal++;
            }
            // align ordinals on the packet size so that they map back to their source
            tupleOrdinal = ++sourceCount * maxPacketSize;
        }
    }

    @Override
    public int nextDoc() {
        // The guard keeps nextSetBit from being asked past the last bit; nextSetBit returns
        // NO_MORE_DOCS when no later document has values.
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
        // currentDoc is set to target even when it has no values, and values then still hold the
        // previous document's data.
        currentDoc = target;
        if (docsWithValues.get(target)) {
            loadCurrentDocValues();
            return true;
        }
        return false;
    }

    @Override
    public int docValueCount() {
        // Documents between currentDoc and the next set bit have zero counts, so their offsets
        // equal the next one and the difference is currentDoc's count; at the last document with
        // values, the slot at currentDoc+1 ends the slice.
        final int nextDocId = currentDoc+1 >= docsWithValues.length() ? NO_MORE_DOCS : docsWithValues.nextSetBit(currentDoc+1);
        if(nextDocId == NO_MORE_DOCS) {
            return docOffsets[currentDoc+1] - docOffsets[currentDoc];
        }
        return docOffsets[nextDocId] - docOffsets[currentDoc];
    }

    @Override
    public long nextValue() {
        // Callers read at most docValueCount values per document; each load sets currentPos back
        // to 0.
        return values[currentPos++];
    }

    @Override
    public long cost() {
        return 0;
    }

    private final void loadCurrentDocValues() {
        final int size = docValueCount();
        values = ArrayHelper.grow(values, size);
        int offset = 0;
        for(int i = 0; i < size; i++) {
            // offset walks the document's slice in tupleOrdinals in the order the second pass
            // filled it.
            final int tupleOrdinal = tupleOrdinals[docOffsets[currentDoc]+(offset++)];
            final int sourceIndex = tupleOrdinal/maxPacketSize;
            final int sourceOrdinal = tupleOrdinal % maxPacketSize;
            valueVectors[sourceIndex].get(sourceOrdinal, valueHolder);
            values[i] = valueHolder.value;
        }
        // The slice follows batch order, so sorting gives the ascending order that
        // SortedNumericDocValues readers expect.
        Arrays.sort(values, 0, size);
        currentPos = 0;
    }
}
