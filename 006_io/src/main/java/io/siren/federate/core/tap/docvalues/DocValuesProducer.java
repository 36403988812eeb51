package io.siren.federate.core.tap.docvalues;

/**
 * Gives the doc values of one field, one document at a time.
 */
public interface DocValuesProducer {

    /**
     * Positions the producer on a document of the current segment.
     */
    void setDocument(int atomicDocId);

    /**
     * True when the current document has no value for the field.
     */
    boolean isMissing();

    /**
     * The number of values of the current document.
     */
    int getValueCount();
}
