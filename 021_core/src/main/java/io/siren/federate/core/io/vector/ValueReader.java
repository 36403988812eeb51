/*
 * Declares the read side of a vector: two required lookups by index plus typed getters that throw
 * UnsupportedOperationException naming the concrete class unless an implementation overrides them.
 * A vector overrides only the getters that match how it stores values, so calling an unsupported
 * one fails at runtime instead of converting silently; the run-length vectors, for instance,
 * override one of getUInt2, getUInt4 or getUInt8.
 */
package io.siren.federate.core.io.vector;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

public interface ValueReader {

  /**
   * Fills whatever holder type the implementation expects; the run-length vectors cast it to
   * NullableUInt8Holder, so passing another holder type there raises ClassCastException.
   */
  void readValue(int index, ValueHolder holder);

  /**
   * Required of every implementation, unlike the getters below; it carries a long value together
   * with a set flag.
   */
  void readNullableUInt8(int index, NullableUInt8Holder holder);

  default void getNullableUInt8(int index, NullableUInt8Holder holder) {
    throw new UnsupportedOperationException("getNullableUInt8 is not supported for " + this.getClass().getSimpleName());
  }

  default void getUInt8(int index, UInt8Holder holder) {
    throw new UnsupportedOperationException("getUInt8 is not supported for " + this.getClass().getSimpleName());
  }

  default void getNullableUInt4(int index, NullableUInt4Holder holder) {
    throw new UnsupportedOperationException("getNullableUInt4 is not supported for " + this.getClass().getSimpleName());
  }

  default void getUInt4(int index, UInt4Holder holder) {
    throw new UnsupportedOperationException("getUInt4 is not supported for " + this.getClass().getSimpleName());
  }

  default void getNullableUInt2(int index, NullableUInt2Holder holder) {
    throw new UnsupportedOperationException("getNullableUInt2 is not supported for " + this.getClass().getSimpleName());
  }

  default void getUInt2(int index, UInt2Holder holder) {
    throw new UnsupportedOperationException("getUInt2 is not supported for " + this.getClass().getSimpleName());
  }

  default void getNullableVarBinary(int index, NullableVarBinaryHolder holder) {
    throw new UnsupportedOperationException(
      "getNullableVarBinaryHolder is not supported for " + this.getClass().getSimpleName()
    );
  }

  default void getNullableBytesRef(int index, VarBinaryHolder bytesRef) {
    throw new UnsupportedOperationException(
        "getNullableBytesRefHolder is not supported for " + this.getClass().getSimpleName()
    );
  }

}
