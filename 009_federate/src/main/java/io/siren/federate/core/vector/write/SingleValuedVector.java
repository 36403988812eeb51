/*
 * Stores a vector in which every value is equal as one value plus a count. The first write or a
 * non-empty append fixes the value; later calls only add to the count, with assertions checking
 * that values match. Each subclass serialises itself as a 4-byte count at offset 0 followed by its
 * value at offset 4.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.util.ByteReader;

/**
 * Represents a vector for which all values are the same.
 */
public abstract class SingleValuedVector implements WriteableVector<SingleValuedVector> {

  private boolean hasValue = false;
  private int count = 0;

  protected SingleValuedVector() {}

  protected int getCount() {
    return count;
  }

  @Override
  public void write(long value) {
    // Only the first value is stored; later writes just raise the count.
    if (!hasValue) {
      setValue(value);
      hasValue = true;
    }
    count++;

    // getValue returns the value after narrowing, so a value outside the subclass's type range
    // fails this assertion when assertions are enabled.
    assert getValue() == value;
  }

  @Override
  public void append(SingleValuedVector other) {
    // An empty vector adds nothing, so this one keeps its value and count unchanged.
    if (!other.hasValue) {
      return;
    }
    // If this vector is still empty it takes the other's value, so appending into an empty vector
    // copies both value and count.
    if (!hasValue) {
      setValue(other.getValue());
      hasValue = true;
    }
    count += other.count;

    assert getValue() == other.getValue();
  }

  protected abstract void setValue(long value);

  protected abstract long getValue();

  /**
   * Values live in plain fields with no external buffer, so there is nothing to free.
   */
  @Override
  public void release() {

  }

  public static class ShortSingleValuedVector extends SingleValuedVector {

    private short value;

    public ShortSingleValuedVector() {

    }

    @Override
    public ByteView getBuffer() {
      // 4 bytes for the count plus 2 for the short value give 6 bytes.
      byte[] bytes = new byte[6];
      ByteReader.putInt(getCount(), bytes, 0);
      ByteReader.putShort(value, bytes, 4);

      return new ByteRefBuffer(bytes);
    }

    @Override
    protected void setValue(long value) {
      this.value = (short) value;
    }

    @Override
    protected long getValue() {
      return value;
    }
  }

  public static class IntSingleValuedVector extends SingleValuedVector {

    private int value;

    public IntSingleValuedVector() {

    }

    @Override
    public ByteView getBuffer() {
      // 4 bytes for the count plus 4 for the int value give 8 bytes.
      byte[] bytes = new byte[8];
      ByteReader.putInt(getCount(), bytes, 0);
      ByteReader.putInt(value, bytes, 4);

      return new ByteRefBuffer(bytes);
    }

    @Override
    protected void setValue(long value) {
      this.value = (int) value;
    }

    @Override
    protected long getValue() {
      return value;
    }
  }

  public static class LongSingleValuedVector extends SingleValuedVector {

    private long value;

    public LongSingleValuedVector() {
    }

    @Override
    public ByteView getBuffer() {
      // 4 bytes for the count plus 8 for the long value give 12 bytes.
      byte[] bytes = new byte[12];
      ByteReader.putInt(getCount(), bytes, 0);
      ByteReader.putLong(value, bytes, 4);

      return new ByteRefBuffer(bytes);
    }


    @Override
    protected void setValue(long value) {
      this.value = value;
    }

    @Override
    protected long getValue() {
      return value;
    }
  }


}
