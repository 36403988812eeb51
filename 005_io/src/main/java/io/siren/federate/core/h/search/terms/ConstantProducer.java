/*
 * Producer that yields the same integer for every document, with exactly one value that is always
 * set. Advancing does nothing, and no leaf context is needed. Each getter writes the constant into
 * the holder it is given; the nullable form also sets isSet to 1.
 */
package io.siren.federate.core.h.search.terms;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.apache.arrow.vector.holders.ValueHolder;

public class ConstantProducer extends BaseProducer {

  private final int value;

  public ConstantProducer(int value) {
    super(null);
    this.value = value;
    // Fixed at 1 so the base getValueCount assertion that the count is positive holds from the
    // start.
    this.valueCount = 1;
  }

  @Override
  public boolean isSet(int index) {
    return true;
  }

  @Override
  public void getValue(int index, ValueHolder holder) {
    // The holder must be a NullableUInt8Holder, or the cast throws.
    setNullableUInt8(index, (NullableUInt8Holder) holder);
  }

  @Override
  public void setNullableUInt8(int index, NullableUInt8Holder holder) {
    holder.isSet = 1;
    holder.value = value;
  }

  @Override
  public void getUInt8(int index, UInt8Holder holder) {
    holder.value = value;
  }

  @Override
  public void getUInt4(int index, UInt4Holder holder) {
    holder.value = value;
  }

  @Override
  public void setUInt2(int index, UInt2Holder holder) {
    holder.value = (char)value;
  }

  /**
   * The value does not depend on the document, so there is nothing to load.
   */
  @Override
  public void advance(int atomicDocId) {

  }
}
