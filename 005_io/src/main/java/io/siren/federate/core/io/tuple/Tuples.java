/*
 * Builds tuples, which are rows of one holder per field, in two kinds. UInt8Tuple pairs binary
 * fields with VarBinaryHolder; MixedTuple pairs them with NullableVarBinaryHolder; both give every
 * other field a NullableUInt8Holder. Producers write into a tuple through its write methods, and
 * consumers copy out through the get and set methods. Each kind throws
 * UnsupportedOperationException for the operations it does not support. equals accepts either
 * kind. Binary fields are hashed by content, through a BytesRef copy for MixedTuple.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VarBinaryHolder;
import io.siren.federate.core.io.vector.VectorType;

import java.util.Objects;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.lucene.util.BytesRef;

public class Tuples {

  private Tuples(){}

  /**
   * createMixed and createFromVectors both build a MixedTuple; they differ only in where field
   * types come from.
   */
  public static Tuple createUInt8(Schema schema) {
    return new UInt8Tuple(schema);
  }

  public static Tuple createMixed(Schema schema) {
    return new MixedTuple(schema);
  }

  public static Tuple createFromVectors(ValueVector[] vectors) {
    return new MixedTuple(vectors);
  }

  private static abstract class BaseTuple implements Tuple {

    /**
     * One holder per field, at the field's position. The array length is fixed when the tuple is
     * built.
     */
    protected final ValueHolder[] holders;

    private BaseTuple(int nFields) {
      this.holders = new ValueHolder[nFields];
    }

    /**
     * Untyped holder access is not supported here; subclasses expose typed methods instead.
     */
    @Override
    public void getValue(int index, ValueHolder holder) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void writeHolder(int index, ValueHolder holder) {
      throw new UnsupportedOperationException();
    }

    @Override
    public ValueHolder getHolder(int index) {
      // This returns the tuple's own holder, so changes made through it change the tuple.
      return holders[index];
    }

    @Override
    public int size() {
      return holders.length;
    }

    // Binary fields compare by content, whichever holder type each side uses
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // The test is against BaseTuple, so a UInt8Tuple and a MixedTuple can compare equal.
      if (!(o instanceof BaseTuple)) {
        return false;
      }
      BaseTuple that = (BaseTuple) o;
      if (this.holders.length != that.holders.length) {
        return false;
      }
      for (int i = 0; i < this.holders.length; i++) {
        boolean isEqual;
        if (this.holders[i] instanceof NullableUInt8Holder
            && that.holders[i] instanceof NullableUInt8Holder) {
          NullableUInt8Holder thisValue = (NullableUInt8Holder) this.holders[i];
          NullableUInt8Holder thatValue = (NullableUInt8Holder) that.holders[i];
          // A numeric field needs both value and isSet to match.
          isEqual = thisValue.value == thatValue.value && thisValue.isSet == thatValue.isSet;
        } else if (this.holders[i] instanceof NullableVarBinaryHolder &&
                that.holders[i] instanceof NullableVarBinaryHolder) {
          NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) this.holders[i];
          NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.holders[i];
          // toBytesRef returns null for an unset value, so two unset values are equal through
          // Objects.equals, and set values compare by copied bytes.
          isEqual = thisValue.isSet == thatValue.isSet &&
                  Objects.equals(toBytesRef(thisValue), toBytesRef(thatValue));
        } else if (this.holders[i] instanceof VarBinaryHolder &&
                that.holders[i] instanceof VarBinaryHolder) {
          VarBinaryHolder thisValue = (VarBinaryHolder) this.holders[i];
          VarBinaryHolder thatValue = (VarBinaryHolder) that.holders[i];
          isEqual = thisValue.isSet == thatValue.isSet && thatValue.bytesRef.bytesEquals(thisValue.bytesRef);
        } else if (this.holders[i] instanceof NullableVarBinaryHolder) {
          NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) this.holders[i];
          VarBinaryHolder thatValue = (VarBinaryHolder) that.holders[i];
          // When both sides are unset they are equal without reading content. Bytes are copied
          // from the buffer only when the value is set.
          isEqual = thisValue.isSet == thatValue.isSet
                  && (thisValue.isSet == 0 || thatValue.bytesRef.bytesEquals(toBytesRef(thisValue)));
        } else if (that.holders[i] instanceof NullableVarBinaryHolder) {
          VarBinaryHolder thisValue = (VarBinaryHolder) this.holders[i];
          NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.holders[i];
          isEqual = thisValue.isSet == thatValue.isSet
                  && (thatValue.isSet == 0 || thisValue.bytesRef.bytesEquals(toBytesRef(thatValue)));
        } else {
          // A pairing that no branch above matches throws instead of returning false.
          throw new IllegalArgumentException(String.format("Unexpected values: [%s] and [%s]",
                  this.holders[i], that.holders[i]));
        }
        if (!isEqual) {
          return false;
        }
      }
      return true;
    }
  }

  public static class UInt8Tuple extends BaseTuple {

    /**
     * Each field's Arrow type is mapped to a VectorType, and only BINARY gets a byte holder.
     */
    private UInt8Tuple(Schema schema) {
      super(schema.getFields().size());
      for (int i = 0; i < schema.getFields().size(); i++) {
        VectorType vectorType = VectorType.fromArrowType(schema.getFields().get(i).getType());
        if (vectorType == VectorType.BINARY) {
          this.holders[i] = new VarBinaryHolder();
        } else {
          this.holders[i] = new NullableUInt8Holder();
        }
      }
    }

    @Override
    public boolean isSet(int index) {
      if (holders[index] instanceof VarBinaryHolder) {
        // Any isSet greater than zero counts as set.
        return ((VarBinaryHolder)holders[index]).isSet > 0;
      } else if (holders[index] instanceof NullableUInt8Holder) {
        return ((NullableUInt8Holder)holders[index]).isSet > 0;
      } else {
        throw new IllegalArgumentException("Unknown value type at " + index + ": Found type " + holders[index].getClass());
      }
    }

    @Override
    public void writeValue(int index, VarBinaryHolder value) {
      // index must name a binary field; otherwise the cast throws ClassCastException.
      VarBinaryHolder tupleRef = (VarBinaryHolder) holders[index];
      tupleRef.setHolder(value);
    }

    @Override
    public void writeVarBinary(int index, NullableVarBinaryHolder bytes) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void writeNullableLong(int index, int isSet, long value) {
      // index must name a numeric field, and isSet is stored exactly as passed.
      NullableUInt8Holder holder = (NullableUInt8Holder) holders[index];
      holder.value = value;
      holder.isSet = isSet;
    }

    @Override
    public void setBytesRef(int index, VarBinaryHolder bytesRef) {
      VarBinaryHolder tupleRef = (VarBinaryHolder) holders[index];
      // This runs opposite to writeValue: the caller's holder is filled from the tuple's holder.
      bytesRef.setHolder(tupleRef);
    }

    @Override
    public void setVarBinary(int index, NullableVarBinaryHolder holder) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void getNullableUInt8(int index, NullableUInt8Holder holder) {
      // Both isSet and value are copied, so the caller sees a null as well as its stale value.
      NullableUInt8Holder tupleHolder = (NullableUInt8Holder) holders[index];
      holder.isSet = tupleHolder.isSet;
      holder.value = tupleHolder.value;
    }

    @Override
    public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      // The output follows the Arrays.toString layout. Example: a numeric 5 followed by an unset
      // field gives "[5, NULL]".
      int iMax = size() - 1;
      if (iMax == -1)
        return "[]";

      StringBuilder builder = new StringBuilder();
      builder.append('[');
      // The loop has no condition and exits through the return once i reaches iMax.
      for (int i = 0; ; i++) {
        if (holders[i] instanceof VarBinaryHolder) {
          VarBinaryHolder bytesRef = (VarBinaryHolder) holders[i];
          if (bytesRef.isSet == 0) {
            builder.append("NULL");
          } else {
            builder.append(bytesRef.bytesRef);
          }
        } else if (holders[i] instanceof NullableUInt8Holder) {
          NullableUInt8Holder holder = (NullableUInt8Holder) holders[i];
          if (holder.isSet > 0) {
            builder.append(holder.value);
          } else {
            builder.append("NULL");
          }
        } else {
          throw new IllegalArgumentException("Unexpected field type: " + holders[i].getClass());
        }
        if (i == iMax)
          return builder.append(']').toString();
        builder.append(", ");
      }
    }

    /**
     * Nulls add 0, set values add their hash. Example: fields [5, NULL] give 31 * 1 + 5 = 36, then
     * 31 * 36 + 0 = 1116.
     */
    public int hashCode() {
      int result = 1;
      for (ValueHolder element : holders)
        if (element instanceof NullableUInt8Holder) {
          NullableUInt8Holder holder = (NullableUInt8Holder) element;
          result = 31 * result + (holder.isSet == 0 ? 0 : Long.hashCode(holder.value));
        } else {
          // Every holder that is not numeric is taken to be a VarBinaryHolder, which matches how
          // the constructor fills the array.
          VarBinaryHolder holder = (VarBinaryHolder) element;
          result = 31 * result + (holder.isSet == 0 ? 0 : holder.bytesRef.hashCode());
        }

      return result;
    }
  }

  public static class MixedTuple extends BaseTuple {

    private MixedTuple(Schema schema) {
      super(schema.getFields().size());

      for (int i = 0; i < schema.getFields().size(); i++) {
        VectorType vectorType = VectorType.fromArrowType(schema.getFields().get(i).getType());
        initHolder(i, vectorType);
      }
    }
    /**
     * Field types come from each vector's own VectorType instead of a schema.
     */
    private MixedTuple(ValueVector[] vectors) {
      super(vectors.length);
      for (int i = 0; i < vectors.length; i++) {
        VectorType vectorType = vectors[i].getVectorType();
        initHolder(i, vectorType);
      }
    }

    /**
     * BINARY gets a byte holder, and every other type gets a numeric holder.
     */
    private void initHolder(int index, VectorType vectorType) {
      if (vectorType == VectorType.BINARY) {
        this.holders[index] = new NullableVarBinaryHolder();
      } else {
        this.holders[index] = new NullableUInt8Holder();
      }
    }

    @Override
    public boolean isSet(int index) {
      if (holders[index] instanceof NullableVarBinaryHolder) {
        return ((NullableVarBinaryHolder)holders[index]).isSet > 0;
      } else if (holders[index] instanceof NullableUInt8Holder) {
        return ((NullableUInt8Holder)holders[index]).isSet > 0;
      } else {
        throw new IllegalArgumentException("Unknown value type at " + index + ". Found type " + holders[index].getClass());
      }
    }

    @Override
    public void writeValue(int index, VarBinaryHolder value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void writeNullableLong(int index, int isSet, long value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setBytesRef(int index, VarBinaryHolder bytesRef) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
      NullableUInt8Holder tupleHolder = (NullableUInt8Holder) this.holders[index];
      tupleHolder.isSet = holder.isSet;
      tupleHolder.value = holder.value;
    }

    @Override
    public void writeVarBinary(int index, NullableVarBinaryHolder bytes) {
      // Only the buffer reference and offsets are copied, not the bytes, so the tuple reads from
      // the producer's buffer afterwards.
      NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) this.holders[index];
      tupleHolder.isSet = bytes.isSet;
      tupleHolder.buffer = bytes.buffer;
      tupleHolder.start = bytes.start;
      tupleHolder.end = bytes.end;
    }

    @Override
    public void setVarBinary(int index, NullableVarBinaryHolder holder) {
      // This runs opposite to writeVarBinary: the caller's holder receives the tuple's buffer
      // reference and offsets.
      NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) this.holders[index];
      holder.isSet = tupleHolder.isSet;
      holder.buffer = tupleHolder.buffer;
      holder.start = tupleHolder.start;
      holder.end = tupleHolder.end;
    }

    @Override
    public void getNullableUInt8(int index, NullableUInt8Holder holder) {
      NullableUInt8Holder tupleHolder = (NullableUInt8Holder) holders[index];
      holder.value = tupleHolder.value;
      holder.isSet = tupleHolder.isSet;
    }

    @Override
    public String toString() {
      int iMax = size() - 1;
      if (iMax == -1)
        return "[]";

      StringBuilder builder = new StringBuilder();
      builder.append('[');
      for (int i = 0; ; i++) {
        if (holders[i] instanceof NullableVarBinaryHolder) {
          NullableVarBinaryHolder holder = (NullableVarBinaryHolder) holders[i];
          if (holder.isSet == 0) {
            builder.append("NULL");
          } else {
            // The bytes are copied out of the buffer just to print them.
            builder.append(toBytesRef(holder));
          }
        } else if (holders[i] instanceof NullableUInt8Holder) {
          NullableUInt8Holder holder = (NullableUInt8Holder) holders[i];
          if (holder.isSet > 0) {
            builder.append(holder.value);
          } else {
            builder.append("NULL");
          }
        } else {
          throw new IllegalArgumentException("Unexpected field type: " + holders[i].getClass());
        }
        if (i == iMax)
          return builder.append(']').toString();
        builder.append(", ");
      }
    }

    public int hashCode() {
      int result = 1;
      for (ValueHolder element : holders)
        if (element instanceof NullableUInt8Holder) {
          NullableUInt8Holder holder = (NullableUInt8Holder) element;
          // With fields [7, NULL] this gives 31 + 7 = 38, then 31 * 38 = 1178.
          result = 31 * result + (holder.isSet == 0 ? 0 : Long.hashCode(holder.value));
        } else {
          NullableVarBinaryHolder holder = (NullableVarBinaryHolder) element;
          // Hashed through its BytesRef copy, as the other tuple kind's binary holders are.
          result = 31 * result + (holder.isSet == 0 ? 0 : toBytesRef(holder).hashCode());
        }

      return result;
    }
  }

  // Copies the holder's bytes out of its buffer; null when the value is not set
  private static BytesRef toBytesRef(NullableVarBinaryHolder holder) {
    // An unset value maps to null, which equals relies on so that two unset values compare equal.
    if (holder.isSet == 0) {
      return null;
    }
    // Example: start 4 and end 10 copy the 6 bytes at buffer offsets 4 through 9. When start
    // equals end the result is an empty BytesRef, which is not null.
    byte[] bytes = new byte[holder.end - holder.start];
    holder.buffer.getBytes(holder.start, bytes);
    return new BytesRef(bytes);
  }
}
