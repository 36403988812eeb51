/*
 * Write side of a vector that stores a value at an index. Only setValue with a generic ValueHolder
 * must be implemented. The typed setValue and both setBytes overloads throw
 * UnsupportedOperationException unless an implementing class overrides the ones it supports.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;

public interface ValueWriter2 {
  void setValue(int index, ValueHolder holder);

  default void setValue(int index, NullableUInt8Holder holder) {
    throw new UnsupportedOperationException();
  };

  default void setBytes(int index, NullableVarBinaryHolder holder) {
    throw new UnsupportedOperationException();
  };

  default void setBytes(int index, BytesHolder bytesRef) {
    throw new UnsupportedOperationException();
  };
}
