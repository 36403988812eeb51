/*
 * Enumerates every combination of value indices across several doc-values producers for one
 * document. advanceTo positions the producers on a document and records each producer's value
 * count. While isValid holds, each nextIndices call returns one combination, with the first
 * producer changing slowest. The returned array is reused between calls.
 */
package io.siren.federate.core.tap.scan;

import io.siren.federate.core.tap.docvalues.DocValuesProducer;

public class CartesianIterator {

    private final DocValuesProducer[] producers;
    private final DocValuesProducer primaryProducer;
    private final int producerCount;
    private final int[] valueCounts;
    /**
     * Not reset by advanceTo; a finished run of nextIndices wraps every entry back to 0, ready for
     * the next document.
     */
    private final int[] currentIndices;
    private final int[] outputIndices;
    private boolean valid;

    public CartesianIterator(DocValuesProducer[] producers) {
        this.producers = producers;
        this.producerCount = producers.length;
        this.primaryProducer = producers[0];
        this.valueCounts = new int[producerCount];
        this.currentIndices = new int[producerCount];
        this.outputIndices = new int[producerCount];
    }

    public void advanceTo(int atomicDocId) {
        primaryProducer.setDocument(atomicDocId);
        // A document missing in the first producer, or with no values in another producer, yields
        // no combinations.
        if (primaryProducer.isMissing()) {
            valid = false;
        }
        else {
            valid = true;
            valueCounts[0] = primaryProducer.getValueCount();
            for (int i = 1; i < producerCount; i++) {
                DocValuesProducer secondaryDocValuesProducer = producers[i];
                secondaryDocValuesProducer.setDocument(atomicDocId);
                valueCounts[i] = secondaryDocValuesProducer.getValueCount();
                if (valueCounts[i] == 0) {
                    valid = false;
                }
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the current combination of value indices and advances to the next one,
     * incrementing the last producer first, like an odometer.
     */
    public int[] nextIndices() {
        System.arraycopy(currentIndices, 0, outputIndices, 0, producerCount);
        for (int i = producerCount - 1; i >= 0; i--) {
            // Value counts {2, 3} give (0,0), (0,1), (0,2), (1,0), (1,1), (1,2); after the last
            // one every index wraps to 0, and the wrap of the first producer clears valid.
            if (currentIndices[i] == valueCounts[i] - 1) {
                currentIndices[i] = 0;
                if (i == 0) {
                    valid = false;
                }
            }
            else {
                currentIndices[i]++;
                break;
            }
        }
        return outputIndices;
    }
}
