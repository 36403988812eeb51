package io.siren.federate.core.io.partition;

import java.util.Collections;
import java.util.Iterator;

import io.siren.federate.core.planner.physical.ProjectField;

/**
 * A partition with the fields of its data set but no batch, for a path that received no data.
 */
public class EmptyPartition implements Partition {

    private final ProjectField[] fields;

    public EmptyPartition(ProjectField[] fields) {
        this.fields = fields;
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public long getSizeInBytes() {
        return 0;
    }

    @Override
    public Batch getBatch(int index) {
        throw new IndexOutOfBoundsException("Empty partition has no batch " + index);
    }

    @Override
    public Iterator<Batch> iterator() {
        return Collections.emptyIterator();
    }
}
