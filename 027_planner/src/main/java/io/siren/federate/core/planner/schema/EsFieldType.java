/*
 * Declares a fixed set of marker classes used as type tokens: code refers to a field type through
 * the token's Class object, as EsJavaType does with its Java class, rather than through instances.
 */
package io.siren.federate.core.planner.schema;

/**
 * Type tokens of Elasticsearch fields. The nested classes are never instantiated: they stand for a
 * field type and are compared by identity.
 */
public abstract class EsFieldType {

    /**
     * Only nested classes can reach this private constructor, so no class outside this file can
     * add a token.
     */
    private EsFieldType() {}

    public static final class StringKeywordType extends EsFieldType {}

    public static final class TextType extends EsFieldType {}

    public static final class IpType extends EsFieldType {}

    public static final class NumberType extends EsFieldType {}

    public static final class NumberRangeType extends EsFieldType {}

    public static final class LongType extends EsFieldType {}

    public static final class LongRangeType extends EsFieldType {}

    public static final class HalfFloatType extends EsFieldType {}

    public static final class ScaledFloatType extends EsFieldType {}

    public static final class BooleanType extends EsFieldType {}

    public static final class BinaryType extends EsFieldType {}

    public static final class GeoType extends EsFieldType {}

    public static final class DateType extends EsFieldType {}

    public static final class DateRangeType extends EsFieldType {}

    public static final class QuarterType extends EsFieldType {}

    public static final class QuarterRangeType extends EsFieldType {}

    public static final class UnsupportedType extends EsFieldType {}
}
