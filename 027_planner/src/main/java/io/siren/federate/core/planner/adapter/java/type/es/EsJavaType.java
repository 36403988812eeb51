package io.siren.federate.core.planner.adapter.java.type.es;

import io.siren.federate.core.planner.schema.EsFieldType;

import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;

/**
 * The type of a field whose Java class is an {@link EsFieldType} token. An any type stands for a
 * field whose type is not fixed, and is compatible with every other type.
 */
public class EsJavaType extends RelDataTypeFactoryImpl.JavaType {

    private final boolean anyType;

    public EsJavaType(RelDataTypeFactoryImpl typeFactory, Class<? extends EsFieldType> clazz, boolean nullable, boolean anyType) {
        typeFactory.super(clazz, nullable);
        this.anyType = anyType;
        // The flag goes into the digest, so canonize keeps an any type apart from a fixed one.
        if (anyType) {
            digest = digest + " ANY";
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends EsFieldType> getJavaClass() {
        return (Class<? extends EsFieldType>) super.getJavaClass();
    }

    public boolean isAnyType() {
        return anyType;
    }
}
