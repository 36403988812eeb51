/*
 * Defines one empty token class per supported Elasticsearch field type, with static lookups from a
 * token to its storage vector type and, for numeric tokens, to the Elasticsearch numeric type.
 * Every lookup compares Class objects with ==, so only the exact nested classes are recognised.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.io.vector.VectorType;

import org.elasticsearch.index.fielddata.IndexNumericFieldData.NumericType;

/**
 * Planner types of Elasticsearch fields. The nested classes are type tokens, never instantiated:
 * the planner's Java types carry them and they are compared by identity.
 */
public abstract class FieldType2 {

    /**
     * The private constructor, together with the final nested classes, limits subclasses to the
     * eighteen tokens declared here.
     */
    private FieldType2() {}

    /**
     * The vector type that holds the values of a field of the given planner type: int and float
     * values in 4 bytes, short values in 2, the byte-valued types as binary, the rest in 8 bytes.
     */
    public static VectorType getStorageType(Class<? extends FieldType2> clazz) {
        // The last return is an unchecked fallback, so ByteType, DoubleType, HalfFloatType,
        // DateType, BooleanType and any untested class get LONG; for example, a byte field is
        // stored in an 8-byte vector.
        if (clazz == IntegerType.class || clazz == FloatType.class) {
            return VectorType.INT;
        } else if (clazz == ShortType.class) {
            return VectorType.SHORT;
        } else if (isBinary(clazz)) {
            // Range tokens count as binary through isRangeType, so LongRangeType gets BINARY, not
            // LONG.
            return VectorType.BINARY;
        }
        return VectorType.LONG;
    }

    public static boolean isBinary(Class<? extends FieldType2> clazz) {
        // Nine binary tokens in all: IdType, KeywordFieldType, IpType, BinaryType, ObjectType and
        // the four range tokens.
        return clazz == IdType.class || clazz == KeywordFieldType.class || clazz == IpType.class
                || clazz == BinaryType.class || clazz == ObjectType.class || isRangeType(clazz);
    }

    public static boolean isRangeType(Class<? extends FieldType2> clazz) {
        return clazz == LongRangeType.class || clazz == IntegerRangeType.class
                || clazz == IpRangeType.class || clazz == DateRangeType.class;
    }

    /**
     * Types that have an Elasticsearch numeric type, see {@link #getNumericType(Class)}.
     */
    public static boolean isNumeric(Class<? extends FieldType2> clazz) {
        // These are exactly the nine tokens that getNumericType maps, so a true answer means
        // getNumericType will not throw.
        return clazz == LongType.class || clazz == IntegerType.class || clazz == ShortType.class
                || clazz == ByteType.class || clazz == DoubleType.class || clazz == FloatType.class
                || clazz == HalfFloatType.class || clazz == DateType.class || clazz == BooleanType.class;
    }

    /**
     * Throws IllegalArgumentException for a type outside {@link #isNumeric(Class)}.
     */
    public static NumericType getNumericType(Class<? extends FieldType2> clazz) {
        // Each token maps to the NumericType of its own name, for example DateType to DATE.
        // FloatType and HalfFloatType stay distinct here, even though FloatType is stored in an
        // INT vector.
        if (clazz == LongType.class) {
            return NumericType.LONG;
        } else if (clazz == IntegerType.class) {
            return NumericType.INT;
        } else if (clazz == ShortType.class) {
            return NumericType.SHORT;
        } else if (clazz == ByteType.class) {
            return NumericType.BYTE;
        } else if (clazz == DoubleType.class) {
            return NumericType.DOUBLE;
        } else if (clazz == FloatType.class) {
            return NumericType.FLOAT;
        } else if (clazz == HalfFloatType.class) {
            return NumericType.HALF_FLOAT;
        } else if (clazz == DateType.class) {
            return NumericType.DATE;
        } else if (clazz == BooleanType.class) {
            return NumericType.BOOLEAN;
        }
        // Reached by every token that isNumeric rejects, for example KeywordFieldType or IdType.
        throw new IllegalArgumentException("Unable to get a numeric type from " + clazz);
    }

    public static final class IdType extends FieldType2 {}

    public static final class KeywordFieldType extends FieldType2 {}

    public static final class LongType extends FieldType2 {}

    public static final class IntegerType extends FieldType2 {}

    public static final class ShortType extends FieldType2 {}

    public static final class ByteType extends FieldType2 {}

    public static final class DoubleType extends FieldType2 {}

    public static final class FloatType extends FieldType2 {}

    public static final class HalfFloatType extends FieldType2 {}

    public static final class DateType extends FieldType2 {}

    public static final class IpType extends FieldType2 {}

    public static final class BinaryType extends FieldType2 {}

    public static final class BooleanType extends FieldType2 {}

    public static final class ObjectType extends FieldType2 {}

    public static final class LongRangeType extends FieldType2 {}

    public static final class IntegerRangeType extends FieldType2 {}

    public static final class IpRangeType extends FieldType2 {}

    public static final class DateRangeType extends FieldType2 {}
}
