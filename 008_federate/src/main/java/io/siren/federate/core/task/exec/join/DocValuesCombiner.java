/*
 * Enumerates, for one document at a time, every combination of value positions across several doc
 * values readers, like an odometer whose last reader turns fastest. setDocument must be called for
 * each document before hasNext and nextValueIndices yield that document's tuples.
 */
package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.task.exec.docvalues.AbstractDocValuesReader;

public class DocValuesCombiner{

    private final AbstractDocValuesReader[] docValuesProducers;
    private final AbstractDocValuesReader primaryProducer;
    private final int producerCount;
    private final int[] valueCounts;
    private final int[] cursor;
    private final int[] previousCursor;
    private boolean hasMore;
    private final boolean discardNullValues;

    public DocValuesCombiner(AbstractDocValuesReader[] docValuesProducers, boolean discardNullValues) {
        this.docValuesProducers = docValuesProducers;
        this.producerCount = docValuesProducers.length;
        this.primaryProducer = docValuesProducers[0];
        this.valueCounts = new int[producerCount];
        this.cursor = new int[producerCount];
        this.previousCursor = new int[producerCount];
        this.discardNullValues = discardNullValues;
    }

    public void setDocument(int atomicDocId) {
        primaryProducer.advanceTo(atomicDocId);
        // If the first reader has no value and nulls are discarded, the document yields no tuples,
        // and the secondary readers are not advanced.
        if (primaryProducer.isMissing() && discardNullValues){
            hasMore = false;
        } else {
            hasMore = true;
            valueCounts[0] = primaryProducer.docValueCount();
            for (int i=1; i<producerCount; i++){
                AbstractDocValuesReader secondaryDocValuesProducer = docValuesProducers[i];
                secondaryDocValuesProducer.advanceTo(atomicDocId);
                valueCounts[i] = secondaryDocValuesProducer.docValueCount();
            }
        }
    }

    public boolean hasNext() {
        return hasMore;
    }

    public int[] nextValueIndices() {
        // Returns the tuple saved before advancing, and the same array is overwritten on the next
        // call. With value counts 2 and 3 the tuples run (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
        // After (1,2) every position wraps to 0 and hasMore becomes false, which leaves the cursor
        // ready for the next document.
        System.arraycopy(cursor, 0 ,previousCursor, 0, producerCount);
        for (int i=producerCount-1; i>=0; i--) {
            if (cursor[i] != valueCounts[i]-1) {
                cursor[i]++;
                break;
            } else {
                cursor[i] = 0;
                if (i == 0) {
                    hasMore = false;
                }
            }
        }
        return previousCursor;
    }
}
