package io.siren.federate.core.io.partition;

import io.siren.federate.core.planner.physical.ProjectField;

/**
 * The batches staged under one partition path, in the order they are iterated. All batches have
 * the fields of the partition.
 */
public interface Partition extends Iterable<Batch> {

    ProjectField[] getFields();

    /**
     * The number of rows of all the batches.
     */
    int size();

    long getSizeInBytes();

    Batch getBatch(int index);
}
