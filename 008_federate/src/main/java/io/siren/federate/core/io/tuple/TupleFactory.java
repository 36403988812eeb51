/*
 * Builds mutable row tuples that hold one value holder per field, with the kind of holder chosen
 * by whether the field's vector type is BINARY. Every non-binary field is kept as a
 * NullableUInt8Holder carrying a long. A BytesRefTuple fills its binary fields through the
 * holder's copyFrom. A HolderTuple's binary fields are Arrow holders that point at a range of an
 * existing buffer. The shared base class hashes and compares field contents rather than holder
 * identity, so a tuple of one kind can equal a tuple of the other when their bytes and integers
 * match.
 */
package io.siren.federate.core.io.tuple;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.io.vector.VectorType;

import java.util.Objects;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.arrow.vector.holders.ValueHolder;
import org.apache.lucene.util.BytesRef;

public class TupleFactory {
    private TupleFactory() {
    }

    /**
     * A full Schema yields a BytesRefTuple, whose binary fields are BytesRefHolder instances.
     */
    public static SchemaHolder createTuple(Schema schema) {
        return new BytesRefTuple(schema);
    }

    /**
     * A schema view gives a HolderTuple, whose binary values reference buffers instead of holding
     * a copy.
     */
    public static SchemaHolder createTuple(Schema.SchemaView schema) {
        return new HolderTuple(schema);
    }


    /**
     * Same holder layout as the schema-view variant, but the types are taken from the array as
     * they are, so no Arrow type conversion runs; the array length becomes the tuple size.
     */
    public static SchemaHolder createTuple(VectorType[] types) {
        return new HolderTuple(types);
    }

    /**
     * Tuple of values. Not thread-safe.
     */
    private static abstract class AbstractTuple implements SchemaHolder {
        /**
         * One holder per field, created by the subclass constructor and never replaced; setters
         * change a holder's contents in place, so one tuple can be reused from row to row.
         */
        protected final ValueHolder[] holders;

        private AbstractTuple(int nFields) {
            holders = new ValueHolder[nFields];
        }

        /**
         * The generic setters are rejected here; each subclass overrides them with a cast to the
         * holder type it uses.
         */
        @Override
        public void setValue(int index, ValueHolder holder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void copyValue(int index, ValueHolder holder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ValueHolder getValue(int index) {
            // Returns the live holder, not a copy, so later writes to the tuple show through it.
            return holders[index];
        }

        @Override
        public int size() {
            return holders.length;
        }

        /**
         * Folds each field into the hash with the usual 31 multiplier. An unset UInt8 contributes
         * 0. Arrow binary holders are hashed through their BytesRef copy, as byte holders are, and
         * an unset one contributes 0.
         */
        @Override
        public int hashCode() {
            int result = 1;
            // Example with two fields, an unset binary and a set integer 7: result goes from 1 to
            // 31*1+0 = 31, then to 31*31+Long.hashCode(7) = 961+7 = 968.
            for (Object element : holders) {
                if (element instanceof NullableUInt8Holder) {
                    NullableUInt8Holder uint8Holder = (NullableUInt8Holder) element;
                    result = 31 * result + (uint8Holder.isSet == 0 ? 0 : Long.hashCode(uint8Holder.value));
                } else if (element instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder varBinaryHolder = (NullableVarBinaryHolder) element;
                    result = 31 * result + (varBinaryHolder.isSet == 0 ? 0 : toBytesRef(varBinaryHolder).hashCode());
                } else if (element instanceof BytesRefHolder) {
                    BytesRefHolder bytesHolder = (BytesRefHolder) element;
                    result = 31 * result + (bytesHolder.isSet == 0 ? 0 : bytesHolder.bytes.hashCode());
                } else {
                    // Any other holder kind, including an empty slot, is rejected instead of
                    // hashed.
                    throw new IllegalArgumentException(String.format("Unexpected value: [%s]", element));
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any AbstractTuple subclass is accepted, which lets a BytesRefTuple equal a
            // HolderTuple.
            if (!(o instanceof AbstractTuple)) return false;

            AbstractTuple that = (AbstractTuple) o;

            if (holders.length != that.holders.length) {
                return false;
            }

            for (int i = 0; i < holders.length; i++) {
                boolean isEqual;
                if ((holders[i] instanceof NullableUInt8Holder) && (that.holders[i] instanceof NullableUInt8Holder)) {
                    NullableUInt8Holder thisValue = (NullableUInt8Holder) holders[i];
                    NullableUInt8Holder thatValue = (NullableUInt8Holder) that.holders[i];

                    // The value and the set flag must both match, and the value is compared even
                    // when the field is unset.
                    isEqual = (thisValue.value == thatValue.value)
                            && (thisValue.isSet == thatValue.isSet);
                } else if ((holders[i] instanceof NullableVarBinaryHolder) && (that.holders[i] instanceof NullableVarBinaryHolder)) {
                    NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) holders[i];
                    NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.holders[i];
                    // both values are converted into BytesRef before being compared
                    isEqual = (thisValue.isSet == thatValue.isSet)
                            && Objects.equals(toBytesRef(thisValue), toBytesRef(thatValue));
                } else if ((holders[i] instanceof BytesRefHolder) && (that.holders[i] instanceof BytesRefHolder)) {
                    BytesRefHolder thisValue = (BytesRefHolder) holders[i];
                    BytesRefHolder thatValue = (BytesRefHolder) that.holders[i];

                    isEqual = (thisValue.isSet == thatValue.isSet)
                            && (thatValue.bytes.bytesEquals(thisValue.bytes));
                } else if (holders[i] instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder thisValue = (NullableVarBinaryHolder) holders[i];
                    BytesRefHolder thatValue = (BytesRefHolder) that.holders[i];
                    // the Arrow buffer is copied into a byte array to compare it with the Lucene BytesRef
                    isEqual = (thisValue.isSet == thatValue.isSet)
                            && (thisValue.isSet == 0 || thatValue.bytes.bytesEquals(toBytesRef(thisValue)));
                } else if (that.holders[i] instanceof NullableVarBinaryHolder) {
                    BytesRefHolder thisValue = (BytesRefHolder) holders[i];
                    NullableVarBinaryHolder thatValue = (NullableVarBinaryHolder) that.holders[i];
                    isEqual = (thisValue.isSet == thatValue.isSet)
                            && (thisValue.isSet == 0 || thisValue.bytes.bytesEquals(toBytesRef(thatValue)));
                } else {
                    // An integer holder facing a BytesRefHolder, or an empty slot, ends up here.
                    throw new IllegalArgumentException(String.format("Unexpected values: [%s] and [%s]", holders[i], that.holders[i]));
                }
                if (!isEqual) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Tuple whose binary fields live in BytesRefHolder instances, filled through copyFrom.
     */
    public static class BytesRefTuple extends AbstractTuple {

        /**
         * Converts each Arrow field type of the schema to a VectorType: BINARY gets a
         * BytesRefHolder, every other type a NullableUInt8Holder.
         */
        private BytesRefTuple(Schema schema) {
            super(schema.size());
            for (int i = 0; i < schema.size(); i++) {
                VectorType vectorType = VectorType.fromArrowType(schema.get(i).getType());
                if (vectorType == VectorType.BINARY) {
                    holders[i] = new BytesRefHolder();
                } else {
                    holders[i] = new NullableUInt8Holder();
                }
            }
        }

        /**
         * Stores an incoming holder in the tuple by way of setValue(int, BytesRefHolder).
         */
        @Override
        public void copyValue(int index, ValueHolder holder) {
            // The holder must be a BytesRefHolder, otherwise the cast throws ClassCastException.
            setValue(index, (BytesRefHolder) holder);
        }

        @Override
        public void setValue(int index, BytesRefHolder value) {
            // The tuple keeps its own holder object and has copyFrom fill it from the argument, so
            // the holder in the slot is never swapped for the caller's.
            BytesRefHolder tupleRef = (BytesRefHolder) holders[index];
            tupleRef.copyFrom(value);
        }

        @Override
        public void setValue(int index, int isSet, long value) {
            // Integer fields of this tuple are written here, since copyValue with a
            // NullableUInt8Holder is unsupported; calling it on a binary index fails on the cast.
            NullableUInt8Holder holder = (NullableUInt8Holder) holders[index];
            holder.value = value;
            holder.isSet = isSet;
        }

        @Override
        public void setValue(int index, ValueHolder holder) {
            copyValue(index, (BytesRefHolder) holder);
        }

        /**
         * Data flows out of the tuple here: the caller's holder is filled from the tuple's field,
         * which stays unchanged.
         */
        @Override
        public void copyValue(int index, BytesRefHolder bytesRef) {
            BytesRefHolder tupleRef = (BytesRefHolder) holders[index];
            bytesRef.copyFrom(tupleRef);
        }

        @Override
        public void getValue(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) holders[index];
            holder.isSet = tupleHolder.isSet;
            holder.value = tupleHolder.value;
        }

        @Override
        public void copyValue(int index, NullableUInt8Holder holder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Prints fields as a list such as [NULL, 7] for an unset binary field and a set
            // integer 7; a set binary field prints through its BytesRef's own toString, and an
            // empty tuple prints [].
            int iMax = size() - 1;
            if (iMax == -1) {
                return "[]";
            }

            StringBuilder b = new StringBuilder();
            b.append('[');
            // The loop has no exit condition: it returns right after the field at iMax, which also
            // keeps the separator off the last element.
            for (int i = 0; ; i++) {
                if (holders[i] instanceof BytesRefHolder) {
                    BytesRefHolder bytesRef = (BytesRefHolder) holders[i];
                    if (bytesRef.isSet == 0) {
                        b.append("NULL");
                    } else {
                        b.append(bytesRef.bytes);
                    }
                } else if (holders[i] instanceof NullableUInt8Holder) {
                    NullableUInt8Holder holder = (NullableUInt8Holder) holders[i];
                    // Here any positive flag counts as set.
                    if (holder.isSet > 0) {
                        b.append(holder.value);
                    } else {
                        b.append("NULL");
                    }
                } else {
                    throw new IllegalArgumentException("Unexpected field type: " + holders[i].getClass());
                }

                if (i == iMax) {
                    return b.append(']').toString();
                }
                b.append(", ");
            }
        }
    }

    /**
     * Tuple whose binary fields are Arrow holders that reference a buffer range rather than owning
     * bytes; its integer fields are written through copyValue(int, NullableUInt8Holder).
     */
    public static class HolderTuple extends AbstractTuple {

        /**
         * Each Arrow field type of the view is converted to a VectorType before its holder is
         * created.
         */
        private HolderTuple(Schema.SchemaView schema) {
            super(schema.size());
            for (int i = 0; i < schema.size(); i++) {
                VectorType vectorType = VectorType.fromArrowType(schema.get(i).getType());
                initHolder(i, vectorType);
            }
        }

        private HolderTuple(VectorType[] types) {
            super(types.length);
            for (int i = 0; i < types.length; i++) {
                VectorType vectorType = types[i];
                initHolder(i, vectorType);
            }
        }

        /**
         * BINARY gets a NullableVarBinaryHolder and every other type a NullableUInt8Holder, the
         * two kinds that hashCode, equals and toString handle for this tuple.
         */
        private void initHolder(int index, VectorType vectorType) {
            if (vectorType == VectorType.BINARY) {
                holders[index] = new NullableVarBinaryHolder();
            } else {
                holders[index] = new NullableUInt8Holder();
            }
        }

        /**
         * Unsupported here: integer values must come in through copyValue with a
         * NullableUInt8Holder.
         */
        @Override
        public void setValue(int index, int isSet, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void copyValue(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) holders[index];
            tupleHolder.isSet = holder.isSet;
            tupleHolder.value = holder.value;
        }

        /**
         * Casts to the Arrow binary holder, so any other holder throws ClassCastException, and
         * stores it through setValue.
         */
        @Override
        public void copyValue(int index, ValueHolder holder) {
            setValue(index, (NullableVarBinaryHolder) holder);
        }

        @Override
        public void setValue(int index, NullableVarBinaryHolder bytes) {
            // Copies the buffer reference and the start and end offsets, not the bytes, so the
            // field points into the same buffer as the argument and reads whatever that range
            // holds later.
            NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) holders[index];
            tupleHolder.isSet = bytes.isSet;
            tupleHolder.buffer = bytes.buffer;
            tupleHolder.start = bytes.start;
            tupleHolder.end = bytes.end;
        }

        @Override
        public void setValue(int index, ValueHolder holder) {
            getValue(index, (NullableVarBinaryHolder) holder);
        }

        @Override
        public void getValue(int index, NullableVarBinaryHolder holder) {
            // Hands out the same buffer reference and range, again without copying bytes.
            NullableVarBinaryHolder tupleHolder = (NullableVarBinaryHolder) holders[index];
            holder.isSet = tupleHolder.isSet;
            holder.buffer = tupleHolder.buffer;
            holder.start = tupleHolder.start;
            holder.end = tupleHolder.end;
        }

        @Override
        public void getValue(int index, NullableUInt8Holder holder) {
            NullableUInt8Holder tupleHolder = (NullableUInt8Holder) holders[index];
            holder.value = tupleHolder.value;
            holder.isSet = tupleHolder.isSet;
        }

        @Override
        public String toString() {
            // Same layout as BytesRefTuple.toString, except that a set binary field is first
            // copied out of its Arrow buffer into a BytesRef.
            int iMax = size() - 1;
            if (iMax == -1)
                return "[]";

            StringBuilder b = new StringBuilder();
            b.append('[');
            for (int i = 0; ; i++) {
                if (holders[i] instanceof NullableVarBinaryHolder) {
                    NullableVarBinaryHolder holder = (NullableVarBinaryHolder) holders[i];
                    if (holder.isSet == 0) {
                        b.append("NULL");
                    } else {
                        b.append(toBytesRef(holder));
                    }
                } else if (holders[i] instanceof NullableUInt8Holder) {
                    NullableUInt8Holder holder = (NullableUInt8Holder) holders[i];
                    if (holder.isSet > 0) {
                        b.append(holder.value);
                    } else {
                        b.append("NULL");
                    }
                } else {
                    throw new IllegalArgumentException("Unexpected field type: " + holders[i].getClass());
                }

                if (i == iMax) {
                    return b.append(']').toString();
                }
                b.append(", ");
            }
        }
    }

    /**
     * Copies the range from start up to end of the Arrow buffer into a fresh array; for start 4
     * and end 9 that is 5 bytes. An unset holder gives null, which callers either check for or
     * compare through Objects.equals.
     */
    private static BytesRef toBytesRef(NullableVarBinaryHolder holder) {
        if (holder.isSet == 0) {
            return null;
        } else {
            byte[] bytes = new byte[holder.end - holder.start];
            holder.buffer.getBytes(holder.start, bytes);
            return new BytesRef(bytes);
        }
    }
}
