package io.siren.federate.core.schema.convert;

import io.siren.federate.core.vector.read.CursorBase;

import java.io.IOException;

public interface ValueVector<C extends CursorBase> {

  /**
   * Label of the column
   */
  String getLabel();

  int getValueCount();

  /**
   * Creates a new stateful iterator over the values
   */
  ValueIterator iterator();

  /**
   * Random access by cursor, independent of any iterator's state.
   */
  long getValue(C cursor);

  interface ValueIterator<C extends CursorBase> {
    boolean hasNext();

    /**
     * Returns the value at the current position and advances by one.
     */
    long readValue() throws IOException;

    /**
     * Return the current cursor of the iterator
     */
    C current();

    /**
     * Reset the iterator and move it to the position of the given cursor
     */
    void seek(C cursor) throws IOException;

    /**
     * Reset iterator to start
     */
    void reset() throws IOException;
  }
}
