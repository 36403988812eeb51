/*
 * Base for per-row iterators over one named column of a batch; subclasses decode each value from
 * the shared holder iterator in next.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.vector.ValueVector;

import java.util.Iterator;

public abstract class VectorValueIterator<T> implements Iterator<T>{
  protected final ValueVector.HolderIterator holders;
  public VectorValueIterator(Batch collectionInput, String field) {
    ValueVector vector = collectionInput.getVectorByName(field);
    this.holders = vector.newIterator();
  }

  @Override
  public boolean hasNext() {
    // A null holder iterator is treated as an empty column.
    return holders != null && holders.hasNext();
  }

  @Override
  public abstract T next();

}
