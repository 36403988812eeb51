/*
 * Base for iterators that walk the values of one named column from a collection input, keeping the
 * column's value iterator and its dimension for subclasses, which decode each element in next().
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.tuple.input.CollectionInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.util.Iterator;

public abstract class FieldVectorIterator<T> implements Iterator<T> {

    protected ColumnVector.VectorValueIterator values;

    protected int dimension;

    public FieldVectorIterator(CollectionInput collectionInput, String field) {
        final ColumnVector vector = collectionInput.getColumn(field);
        values = vector.valueIterator();
        dimension = vector.dimension();
    }

    @Override
    public boolean hasNext() {
        // A null value iterator is treated as an empty column rather than failing.
        return values != null && values.hasMore();
    }

    @Override
    public abstract T next();
}
