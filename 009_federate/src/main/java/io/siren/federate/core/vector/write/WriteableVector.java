package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ByteView;

import java.io.IOException;

/**
 * For each field of a given primitive field type (e.g. one vector for all longs, one for all ints), we build its
 * corresponding WriteableVector.
 * The WriteableVector has an underlying buffer that is append-only: once something is appended it cannot be
 * modified anymore (cannot go back to old values).
 */
public interface WriteableVector<V extends WriteableVector> {

  /**
   * Writes the given value in the underlying buffer.
   *
   * @param value the value to write
   */
  void write(long value) throws IOException;

  /**
   * Append the other vector to this one.
   */
  void append(V other);

  /**
   * Returns a buffer that contains the content of this vector.
   *
   * @return a buffer that contains the data
   */
  ByteView getBuffer() throws IOException;

  /**
   * Releases the resources associated with this object.
   * <p>
   * No method should be called on the object after it has been released.
   */
  void release();

}
