/*
 * An Arrow extension type backed by Binary storage that carries a VectorType. The two concrete
 * subtypes are identified by a byte id, and create and idOf map between those ids and the
 * subclasses. serialize writes only the vector type's string form. Vectors are built through
 * createVector or loadVector, since Arrow's getNewVector is unsupported.
 */
package io.siren.federate.core.io.vector;

import java.util.Objects;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.FieldType;

import org.apache.arrow.memory.ArrowBuf;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

/**
 * Base {@link ExtensionType} for Siren vectors.
 * <p>
 * Sub-types are identified by a byte id.
 */
public abstract class VectorExtensionType extends ArrowType.ExtensionType {
    public static final byte VALUE_TYPE_ID = 0x0;
    public static final byte OTHER_TYPE_ID = 0x1;

    protected VectorType vectorType;

    /**
     * This constructor leaves vectorType null, so extensionEquals and serialize throw until it is
     * set.
     */
    public VectorExtensionType() {
    }

    public VectorExtensionType(final VectorType type) {
        this.vectorType = type;
    }

    @Override
    public FieldVector getNewVector(final String name, final FieldType fieldType, final BufferAllocator allocator) {
        throw new UnsupportedOperationException();
    }

    public abstract ValueVector createVector(String name, FieldType fieldType, BufferAllocator allocator);

    public abstract ValueVector loadVector(ProjectField field, BufferAllocator allocator, ArrowBuf arrowBuf,
            int valueCount);

    public VectorType getVectorType() {
        return vectorType;
    }

    @Override
    public ArrowType storageType() {
        return ArrowType.Binary.INSTANCE;
    }

    @Override
    public boolean extensionEquals(final ExtensionType other) {
        if (other instanceof VectorExtensionType) {
            // Two types are equal only when both the extension name and the vector type match.
            return this.extensionName().equals(other.extensionName())
                    && Objects.requireNonNull(this.vectorType).equals(((VectorExtensionType) other).vectorType);
        } else {
            return false;
        }
    }

    @Override
    public String serialize() {
        return Objects.requireNonNull(vectorType).toString();
    }

    @Override
    public String toString() {
        return String.format("ExtensionType(%s, %s)", this.extensionName(), this.vectorType);
    }

    public static VectorExtensionType create(final byte id, final VectorType vectorType) {
        // Id 0x0 gives ValueType and 0x1 gives PlainValuesType, the reverse of idOf; any other id
        // is rejected.
        switch (id) {
        case 0x0:
            return new ValueType(vectorType);
        case 0x1:
            return new PlainValuesType(vectorType);
        default:
            throw new IllegalArgumentException("Unknown type ID: " + id);
        }
    }

    public static byte idOf(final ArrowType type) {
        // Only the two concrete subtypes have ids; any other ArrowType is rejected.
        if (type instanceof ValueType) {
            return VALUE_TYPE_ID;
        }
        if (type instanceof PlainValuesType) {
            return OTHER_TYPE_ID;
        }
        throw new IllegalArgumentException("getId should be called on a BaseValueType");
    }
}
