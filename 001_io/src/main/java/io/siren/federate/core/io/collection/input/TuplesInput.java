package io.siren.federate.core.io.collection.input;

/**
 * The tuples of a staged data partition, read batch by batch. All batches share the same fields.
 */
public interface TuplesInput extends Iterable<TupleBatch> {

    /**
     * Number of batches.
     */
    int size();

    /**
     * Number of tuples over all batches.
     */
    int getTupleCount();
}
