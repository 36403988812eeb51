package io.siren.federate.core.io.partition;

import java.io.Closeable;

import io.siren.federate.core.io.vector.ValueVector;

/**
 * Rows staged for a job, held as one vector per field. Closing the batch releases its vectors.
 */
public interface Batch extends Closeable {

    /**
     * The number of rows.
     */
    int size();

    long getSizeInBytes();

    ValueVector getVector(int index);

    /**
     * @throws IllegalArgumentException if no field of the batch has that name
     */
    ValueVector getVectorByName(String name);

    @Override
    void close();
}
