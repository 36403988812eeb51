/*
 * Gives every reader one type. Each method defaults to throwing UnsupportedOperationException, so
 * a reader overrides only the accessors for its value width. A reader used through the wrong
 * accessor fails at call time rather than at compile time.
 */
package io.siren.federate.core.io.c.read;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;

/**
 * Basic interface used by the readers to read values.
 */
public interface ValueReader {

  /**
   * In the shown readers, read methods consume the next value and advance, while get methods take
   * an element index and leave the position alone.
   */
  default void readUInt8(UInt8Holder holder) {
    throw new UnsupportedOperationException();
  }

  default long readLong() {
    throw new UnsupportedOperationException();
  }

  default long getLong(int offset) {
    throw new UnsupportedOperationException();
  }

  default void readUInt4(UInt4Holder holder) {
    throw new UnsupportedOperationException();
  }

  default int readInt() {
    throw new UnsupportedOperationException();
  }

  default int getInt(int offset) {
    throw new UnsupportedOperationException();
  }

  default void readUInt2(UInt2Holder holder) {
    throw new UnsupportedOperationException();
  }

  default short readShort() {
    throw new UnsupportedOperationException();
  }

  default short getShort(int offset) {
    throw new UnsupportedOperationException();
  }

  default void readVarBinary(NullableVarBinaryHolder holder) {
    throw new UnsupportedOperationException();
  }

  default NullableVarBinaryHolder getVarBinary() {
    throw new UnsupportedOperationException();
  }
}
