/*
 * Builds column readers from an encoding, a data type and buffers, and derives column metadata
 * from Calcite row fields. The encoding chooses between a buffer reader and a constant reader, and
 * the data type chooses the value width. A list of buffers is first reduced to one view unless the
 * column is single valued. toMetadata and toDataType map SQL types onto the three storage widths
 * that the readers handle.
 */
package io.siren.federate.core.vector.read;

import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.CompositeBuffer;
import java.util.List;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Factory for vector objects.
 */
public class VectorFactory {
    /**
     * Create a vector from its codec wrapping a list of buffers. An empty list gives a fixed-width reader over an empty
     * buffer, and a single buffer is used as such. With several buffers, if the payload kind is FIXED or GROWING, they
     * are joined into a composite buffer; if it is single valued, a constant reader is created over all of them.
     */
    public static Reader createVector(ColumnEncoding codec, VectorMetadata metadata, List<ByteView> buffers) {
        // The codec is not consulted here, so even a SINGLE_VALUED column gets a buffer reader
        // chosen by data type.
        if (buffers.isEmpty())
            return createReader(metadata, new ByteRefBuffer(new byte[0]));
        if (buffers.size() == 1) {
            return createVector(codec, metadata, buffers.get(0));
        }
        switch (codec.getEncoding()) {
            case FIXED:
            case GROWING: {
                // The composite is sized for all the buffers and filled in list order, then handed
                // to the single-buffer overload below.
                CompositeBuffer compositeBuffer = new CompositeBuffer(buffers.size());
                buffers.forEach(buffer -> compositeBuffer.addComponent(buffer));
                return createVector(codec, metadata, compositeBuffer);
            }
            case SINGLE_VALUED: {
                // Each buffer keeps its own count and value, so the buffers are not joined; the
                // list constructors take the value from the first one.
                return createConstantReader(metadata, buffers);
            }
            default:
                throw new IllegalArgumentException("Vector's encoding not supported: " + codec.getEncoding().name());
        }
    }

    public static Reader createVector(ColumnEncoding codec, VectorMetadata metadata, ByteView buffer) {
        // FIXED and GROWING get the same buffer reader; only SINGLE_VALUED is handled differently.
        switch (codec.getEncoding()) {
            case FIXED:
            case GROWING: {
                return createReader(metadata, buffer);
            }
            case SINGLE_VALUED: {
                return createConstantReader(metadata, buffer);
            }
            default:
                throw new IllegalArgumentException("Vector's encoding not supported: " + codec.getEncoding().name());
        }
    }

    /**
     * The reader's width follows the data type: 8 bytes for LONG, 4 for INTEGER and 2 for SHORT.
     */
    public static FixedWidthReader createReader(VectorMetadata metadata, ByteView buffer) {
        switch (metadata.dataType) {

            case LONG: {
                return new LongBufferReader(metadata.label, buffer);
            }
            case INTEGER: {
                return new IntBufferReader(metadata.label, buffer);
            }
            case SHORT: {
                return new ShortBufferReader(metadata.label, buffer);
            }
            default:
                throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
        }
    }

    public static ValueReader createConstantReader(VectorMetadata metadata, ByteView buffer) {
        switch (metadata.dataType) {
            case LONG: {
                return new LongConstantReader(metadata.label, buffer);
            }
            case INTEGER: {
                return new IntConstantReader(metadata.label, buffer);
            }
            case SHORT: {
                return new ShortConstantReader(metadata.label, buffer);
            }
            default:
                throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
        }
    }

    /**
     * Each list constructor reads the value from the first buffer in the list.
     */
    public static ValueReader createConstantReader(VectorMetadata metadata, List<ByteView> buffers) {
        switch (metadata.dataType) {
            case LONG: {
                return new LongConstantReader(metadata.label, buffers);
            }
            case INTEGER: {
                return new IntConstantReader(metadata.label, buffers);
            }
            case SHORT: {
                return new ShortConstantReader(metadata.label, buffers);
            }
            default:
                throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
        }
    }

    public static VectorMetadata[] toMetadata(List<RelDataTypeField> fields) {
        // Array slot i holds the metadata of field i.
        VectorMetadata[] vectorMetadatas = new VectorMetadata[fields.size()];

        for (int i = 0; i < fields.size(); i++) {
            vectorMetadatas[i] = toMetadata(fields.get(i));
        }

        return vectorMetadatas;
    }

    public static VectorMetadata toMetadata(RelDataTypeField field) {
        // The original SQL type is kept next to the storage type, so a DOUBLE field stored as LONG
        // still reports DOUBLE.
        return new VectorMetadata(field.getName(), toDataType(field.getType().getSqlTypeName()), field.getType().getSqlTypeName());
    }

    public static VectorMetadata.DataType toDataType(SqlTypeName type) {
        // INTEGER and FLOAT share 4-byte storage and SMALLINT gets 2 bytes. Any other type, such
        // as TINYINT, BIGINT or DOUBLE, falls back to 8-byte LONG.
        switch (type) {
            case INTEGER:
            case FLOAT:
                return VectorMetadata.DataType.INTEGER;
            case SMALLINT:
                return VectorMetadata.DataType.SHORT;
            default:
                return VectorMetadata.DataType.LONG;
        }
    }
}
