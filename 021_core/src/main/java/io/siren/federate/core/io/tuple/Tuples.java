/*
 * Builds fixed-width tuples whose fields are preallocated Arrow value holders, chosen per field
 * from a schema or a list of vector types: binary fields get a binary holder and every other type
 * gets a NullableUInt8Holder. SchemaTuple keeps binary values in BinaryHolder objects filled by
 * copyFrom, while TypedTuple keeps NullableVarBinaryHolder pointers into an Arrow buffer. The
 * shared base class supplies indexed access, size, and hashing and equality that compare binary
 * content across both holder kinds, using toBytesRef to copy a var-binary slice into a BytesRef.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.schema.TupleSchema;
import io.siren.federate.core.io.vector.BinaryHolder;
import io.siren.federate.core.io.vector.VectorType;

import java.util.Objects;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

public class Tuples {

    private Tuples() {}

    /**
     * Each factory allocates all holders up front, and callers then fill them through the write or
     * set methods of the returned tuple.
     */
    public static Tuple ofSchema(TupleSchema schema) {
        return new SchemaTuple(schema);
    }

    /**
     * Field types are read from the Arrow schema's fields, and the result is a TypedTuple, as
     * ofTypes also returns.
     */
    public static Tuple ofArrowSchema(TupleSchema.ArrowSchema schema) {
        return new TypedTuple(schema);
    }

    public static Tuple ofTypes(VectorType[] types) {
        return new TypedTuple(types);
    }

    private static abstract class BaseTuple implements Tuple {

        /**
         * Holds one holder per field, and no slot is replaced after construction: writes change
         * the holder in place, and get hands out that same object.
         */
        protected final ValueHolder[] values;

        private BaseTuple(int nFields) {
            values = new ValueHolder[nFields];
        }

        /**
         * Both access methods throw by default, and each subclass overrides only the holder kinds
         * it supports.
         */
        @Override
        public void readValue(int index, ValueHolder holder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeValue(int index, ValueHolder holder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ValueHolder get(int index) {
            return values[index];
        }

        @Override
        public int size() {
            return values.length;
        }

        /**
         * Each field is folded in with a multiplier of 31, and an unset field adds 0. A var-binary
         * field is hashed through its BytesRef copy, as a binary holder is.
         */
        @Override
        public int hashCode() {
            // Worked example: a UInt8 field set to 5 followed by an unset field gives 31 * 1 + 5 =
            // 36, then 31 * 36 + 0 = 1116.
            int result = 1;
            for (Object element : values) {
                if (element instanceof NullableUInt8Holder) {
                    NullableUInt8Holder h = (NullableUInt8Holder) element;
                    result = 31 * result + (h.isSet == 0 ? 0 : Long.hashCode(h.value));
                } else if (element instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder h = (NullableVarBinaryHolder) element;
                    result = 31 * result + (h.isSet == 0 ? 0 : toBytesRef(h).hashCode());
                } else if (element instanceof BinaryHolder) {
                    BinaryHolder h = (BinaryHolder) element;
                    result = 31 * result + (h.isSet == 0 ? 0 : h.bytes.hashCode());
                } else {
                    // Any other holder kind fails, so hashing only works on the three kinds the
                    // constructors create.
                    throw new IllegalArgumentException(String.format("Unexpected value: [%s]", element));
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The check is against BaseTuple, so a SchemaTuple can equal a TypedTuple whose fields
            // hold the same contents.
            if (!(o instanceof BaseTuple)) return false;
            BaseTuple that = (BaseTuple) o;

            if (values.length != that.values.length) return false;

            for (int i = 0; i < values.length; i++) {
                boolean isEqual;
                if (values[i] instanceof NullableUInt8Holder
                        && that.values[i] instanceof NullableUInt8Holder) {

                    NullableUInt8Holder thisValue = (NullableUInt8Holder) values[i];
                    NullableUInt8Holder thatValue = (NullableUInt8Holder) that.values[i];

                    // Both the stored value and the set flag must match for integral fields.
                    isEqual = (thisValue.value == thatValue.value) &&
                        (thisValue.isSet == thatValue.isSet);

                } else if (
                    values[i] instanceof NullableVarBinaryHolder
                        && that.values[i] instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) values[i];
                    NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.values[i];
                    // Two unset fields give two null BytesRefs, which Objects.equals treats as
                    // equal.
                    isEqual = (thisValue.isSet == thatValue.isSet) &&
                        Objects.equals(toBytesRef(thisValue), toBytesRef(thatValue));
                } else if (
                    values[i] instanceof BinaryHolder
                        && that.values[i] instanceof BinaryHolder) {
                    BinaryHolder thisValue = (BinaryHolder) values[i];
                    BinaryHolder thatValue = (BinaryHolder) that.values[i];
                    isEqual = thisValue.isSet == thatValue.isSet &&
                        thatValue.bytes.bytesEquals(thisValue.bytes);
                } else if (
                        values[i] instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) values[i];
                    BinaryHolder thatValue = (BinaryHolder) that.values[i];
                    isEqual = thisValue.isSet == thatValue.isSet &&
                        (thisValue.isSet == 0 || thatValue.bytes.bytesEquals(toBytesRef(thisValue)));
                } else if (
                        that.values[i] instanceof NullableVarBinaryHolder) {
                    BinaryHolder thisValue = (BinaryHolder) values[i];
                    NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.values[i];
                    isEqual = thisValue.isSet == thatValue.isSet &&
                        (thisValue.isSet == 0 || thisValue.bytes.bytesEquals(toBytesRef(thatValue)));

                } else {
                    // A pairing not covered above, such as a UInt8 field against a BinaryHolder
                    // field, throws instead of returning false.
                    throw new IllegalArgumentException(String.format(
                        "Unexpected values: [%s] and [%s]", values[i], that.values[i]));
                }

                if (!isEqual) {
                    return false;
                }
            }

            return true;
        }

    }

    public static class SchemaTuple extends BaseTuple {

        /**
         * Only the BINARY vector type gets a BinaryHolder, and every other type, whatever its
         * width, is held in a NullableUInt8Holder.
         */
        private SchemaTuple(TupleSchema schema) {
            super(schema.size());
            for (int i = 0; i < schema.size(); i++) {
                VectorType vectorType = VectorType.fromArrowType(schema.getField(i).getType());
                if (vectorType == VectorType.BINARY) {
                    values[i] = new BinaryHolder();
                } else {
                    values[i] = new NullableUInt8Holder();
                }
            }
        }

        @Override
        public void writeValue(int index, ValueHolder holder) {
            setNullableBytesRef(index, (BinaryHolder) holder);
        }

        @Override
        public void setNullableBytesRef(int index, BinaryHolder value) {
            // The tuple keeps its own holder object and fills it through copyFrom, instead of
            // storing the caller's holder.
            BinaryHolder tupleRef = (BinaryHolder) values[index];
            tupleRef.copyFrom(value);
        }

        @Override
        public void setNullableUInt8(int index, int isSet, long value) {
            NullableUInt8Holder holder = (NullableUInt8Holder) values[index];
            holder.value = value;
            holder.isSet = isSet;
        }

        @Override
        public void readValue(int index, ValueHolder holder) {
            getNullableBytesRef(index, (BinaryHolder) holder);
        }

        @Override
        public void getNullableBytesRef(int index, BinaryHolder bytesRef) {
            BinaryHolder tupleRef = (BinaryHolder) values[index];
            bytesRef.copyFrom(tupleRef);
        }

        @Override
        public void readNullableUInt8(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) values[index];
            holder.isSet = tupleHolder.isSet;
            holder.value = tupleHolder.value;
        }

        @Override
        public String toString() {
            // iMax is the last index, and an empty tuple returns "[]" at once. The loop has no
            // condition and ends when i reaches iMax. Example: an unset binary field and an
            // integer 7 print as "[NULL, 7]".
            int iMax = size() - 1;
            if (iMax == -1) {
                return "[]";
            }
            StringBuilder b = new StringBuilder();
            b.append('[');
            for (int i = 0; ; i++) {
                if (values[i] instanceof BinaryHolder) {
                    BinaryHolder bytesRef = (BinaryHolder) values[i];
                    if (bytesRef.isSet == 0) {
                        b.append("NULL");
                    } else {
                        b.append(bytesRef.bytes);
                    }
                } else if (values[i] instanceof NullableUInt8Holder) {
                    NullableUInt8Holder holder = (NullableUInt8Holder) values[i];
                    if (holder.isSet > 0) {
                        b.append(holder.value);
                    } else {
                        b.append("NULL");
                    }
                } else {
                    throw new IllegalArgumentException(
                        "Unexpected field type: " + values[i].getClass());
                }
                if (i == iMax) {
                    return b.append(']').toString();
                }
                b.append(", ");
            }
        }

        /**
         * Integers enter a SchemaTuple only through setNullableUInt8.
         */
        @Override
        public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
            throw new UnsupportedOperationException();
        }
    }

    public static class TypedTuple extends BaseTuple {

        /**
         * Uses the same type mapping as SchemaTuple, except that binary fields get a
         * NullableVarBinaryHolder.
         */
        private TypedTuple(TupleSchema.ArrowSchema schema) {
            super(schema.size());
            for (int i = 0; i < schema.size(); i++) {
                VectorType vectorType = VectorType.fromArrowType(schema.fieldAt(i).getType());
                initField(i, vectorType);
            }
        }

        private TypedTuple(VectorType[] types) {
            super(types.length);
            for (int i = 0; i < types.length; i++) {
                initField(i, types[i]);
            }
        }

        /**
         * New Arrow holders start with isSet 0, so every field reads as NULL until written.
         */
        private void initField(int index, VectorType vectorType) {
            if (vectorType == VectorType.BINARY) {
                values[index] = new NullableVarBinaryHolder();
            } else {
                values[index] = new NullableUInt8Holder();
            }
        }

        @Override
        public void writeNullableUInt8(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) values[index];
            tupleHolder.isSet = holder.isSet;
            tupleHolder.value = holder.value;
        }

        @Override
        public void writeValue(int index, ValueHolder holder) {
            setNullableVarBinary(index, (NullableVarBinaryHolder) holder);
        }

        @Override
        public void setNullableVarBinary(int index, NullableVarBinaryHolder bytes) {
            // Only the buffer reference and offsets are copied, not the bytes, so the field shows
            // any later change to that region of the source buffer.
            NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) values[index];
            tupleHolder.isSet = bytes.isSet;
            tupleHolder.buffer = bytes.buffer;
            tupleHolder.start = bytes.start;
            tupleHolder.end = bytes.end;
        }

        @Override
        public void setNullableUInt8(int index, int isSet, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void readValue(int index, ValueHolder holder) {
            getNullableVarBinary(index, (NullableVarBinaryHolder) holder);
        }

        @Override
        public void getNullableVarBinary(int index, NullableVarBinaryHolder holder) {
            // Hands out the tuple's buffer reference and offsets, so the reader sees the same
            // slice without any copy.
            NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) values[index];
            holder.isSet = tupleHolder.isSet;
            holder.buffer = tupleHolder.buffer;
            holder.start = tupleHolder.start;
            holder.end = tupleHolder.end;
        }

        @Override
        public void readNullableUInt8(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) values[index];
            holder.value = tupleHolder.value;
            holder.isSet = tupleHolder.isSet;
        }

        @Override
        public String toString() {
            int iMax = size() - 1;
            if (iMax == -1) {
                return "[]";
            }
            StringBuilder b = new StringBuilder();
            b.append('[');
            for (int i = 0; ; i++) {
                // A set var-binary field is printed through the string form of its BytesRef copy.
                if (values[i] instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder holder = (NullableVarBinaryHolder) values[i];
                    if (holder.isSet == 0) {
                        b.append("NULL");
                    } else {
                        b.append(toBytesRef(holder));
                    }
                } else if (values[i] instanceof NullableUInt8Holder) {
                    NullableUInt8Holder holder = (NullableUInt8Holder) values[i];
                    if (holder.isSet > 0) {
                        b.append(holder.value);
                    } else {
                        b.append("NULL");
                    }
                } else {
                    throw new IllegalArgumentException(
                        "Unexpected field type: " + values[i].getClass());
                }
                if (i == iMax) {
                    return b.append(']').toString();
                }
                b.append(", ");
            }
        }
    }

    /**
     * Returns null when unset. Otherwise it copies end - start bytes from the buffer starting at
     * start, so start 4 and end 10 give a 6-byte array that no longer depends on the buffer.
     */
    private static BytesRef toBytesRef(NullableVarBinaryHolder holder) {
        if (holder.isSet == 0) {
            return null;
        }
        final byte[] bytes = new byte[holder.end - holder.start];
        holder.buffer.getBytes(holder.start, bytes);
        return new BytesRef(bytes);
    }
}
