/*
 * Builds Calcite Java-backed types, optionally carrying three Elasticsearch field flags: indexed,
 * aggregatable and runtime field. Every factory method passes its new type through canonize, which
 * in Calcite returns one shared instance for types with equal digests. EsJavaType appends its
 * flags to the digest, so two types that differ only in a flag are not merged. For String the
 * caller's nullability is ignored: the type is always nullable, with the factory's default charset
 * and implicit collation.
 */
package io.siren.federate.core.planner.indexing.schema;

import java.nio.charset.Charset;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.SqlCollation;

/**
 * A JavaTypeFactory to add JavaType.
 */
public class EsJavaTypeFactory extends JavaTypeFactoryImpl {

    /**
     * Variant without flags: a String class always yields a nullable type whatever isNullable
     * says, while other classes use isNullable as given.
     */
    public RelDataType createJavaType(Class clazz, boolean isNullable) {
        RelDataTypeFactoryImpl.JavaType jt = (clazz == String.class)
                ? new JavaType(
                        clazz,
                        true,
                        getDefaultCharset(),
                        SqlCollation.IMPLICIT)
                : new JavaType(clazz, isNullable);
        return canonize(jt);
    }

    public RelDataType createJavaType(Class clazz, boolean isIndexed, boolean isAggregatable, boolean isRuntimeField) {
        // Nullability follows the class: int.class gives a non-nullable type, and Integer.class
        // gives a nullable one.
        return createJavaType(clazz, isIndexed, isAggregatable, isRuntimeField, !clazz.isPrimitive());
    }

    public RelDataType createJavaType(Class clazz, boolean isIndexed, boolean isAggregatable,
                                      boolean isRuntimeField, boolean isNullable) {
        // Applies the same String rule as the variant without flags, but keeps the three flags on
        // an EsJavaType.
        RelDataTypeFactoryImpl.JavaType jt = (clazz == String.class)
                ? new EsJavaType(
                clazz,
                true,
                getDefaultCharset(),
                SqlCollation.IMPLICIT,
                isIndexed,
                isAggregatable,
                isRuntimeField)
                : new EsJavaType(clazz, isNullable, isIndexed, isAggregatable, isRuntimeField);
        return canonize(jt);
    }

    /**
     * JavaType consist of type and flags.
     */
    public class EsJavaType extends RelDataTypeFactoryImpl.JavaType {
        /**
         * These fields are set once in the constructors and folded into the digest, so they take
         * part in canonization.
         */
        private final boolean indexed;
        private final boolean aggregatable;
        private final boolean runtimeField;

        /**
         * Constructs a <code>String</code> type.
         */
        public EsJavaType(Class clazz,
                          boolean nullable,
                          Charset charset,
                          SqlCollation collation,
                          boolean isIndexed,
                          boolean isAggregatable,
                          boolean isRuntimeField) {
            super(clazz, nullable, charset, collation);
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = isRuntimeField;
            // Must run after the fields are set and after super has built the base digest, since
            // it reads both.
            appendFlagsToDigest();
        }

        public EsJavaType(Class clazz, boolean nullable, boolean isIndexed,
                          boolean isAggregatable, boolean isRuntimeField) {
            super(clazz, nullable);
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = isRuntimeField;
            appendFlagsToDigest();
        }

        public boolean isIndexed() {
            return indexed;
        }

        public boolean isAggregatable() {
            return aggregatable;
        }

        public boolean isRuntimeField() {
            return runtimeField;
        }

        /**
         * Suffixes the digest with each flag, prefixed by NOT when the flag is false; for a type
         * that is only indexed, a base digest D becomes "D INDEXED NOT AGGREGATABLE NOT
         * RUNTIMEFIELD".
         */
        private void appendFlagsToDigest() {
            StringBuilder sb = new StringBuilder(digest);
            sb.append(indexed ? " " : " NOT ")
                    .append("INDEXED")
                    .append(aggregatable ? " " : " NOT ")
                    .append("AGGREGATABLE")
                    .append(runtimeField ? " " : " NOT ")
                    .append("RUNTIMEFIELD");
            digest = sb.toString();
        }

        @Override
        public String toString() {
            return new StringBuffer(EsJavaType.class.getSimpleName())
                    .append("{")
                    .append("digest=")
                    .append(digest)
                    .append("}")
                    .toString();
        }
    }
}
