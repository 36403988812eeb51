/*
 * Builds readable vectors from column buffers. The encoding chooses between per-value vectors and
 * constant vectors, and the metadata's data type chooses the 8-, 4- or 2-byte class. For per-value
 * encodings, a list of buffers is first joined into one view. Constant encodings keep every
 * buffer, so each buffer adds its own row count. The factory also derives vector metadata from
 * Calcite row fields by mapping SQL types onto the three backend types.
 */
package io.siren.federate.core.schema.convert;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.CompositeBuffer;
import io.siren.federate.core.vector.read.ColumnEncoding;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.SpecialPermission;

/**
 * Create various types of vector for reading from buffers
 */
public class VectorFactory {

  static {

    // initialise Calcite's SqlTypeName with privileges
    SecurityManager sm = System.getSecurityManager();
    // checkPermission throws a SecurityException when the calling code lacks SpecialPermission, so
    // the privileged block below is not reached in that case.
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      // forces class initialisation
      SqlTypeName.values();
      return null;
    });
  }

  public static ValueVector createVector(ColumnEncoding codec, VectorMetadata metadata, List<ByteView> buffers) {
    // With no buffers, the result is a per-value vector over an empty byte array, typed from the
    // metadata, whatever the encoding.
    if (buffers.isEmpty()) {
      return createFixedVector(metadata, new ByteRefBuffer(new byte[0]));
    }
    // A single buffer skips the composite wrapper and goes straight to the single-view overload.
    if (buffers.size() == 1) {
      return createVector(codec, metadata, buffers.get(0));
    }

    switch (codec.getEncoding()) {
    case FIXED:
    case GROWING:
      // Per-value buffers are added in list order to one composite view, which is then read like a
      // single buffer.
      final CompositeBuffer compositeBuffer = new CompositeBuffer(buffers.size());
      buffers.forEach(buffer -> compositeBuffer.addComponent(buffer));
      return createVector(codec, metadata, compositeBuffer);
    case SINGLE_VALUED:
      // Constant buffers are passed as a list, so their leading counts are summed rather than
      // their bytes joined.
      return createConstantVector(metadata, buffers);
    default:
      throw new IllegalArgumentException("Vector's encoding not supported: " + codec.getEncoding().name());
    }
  }

  /**
   * Unlike the list overload, a SINGLE_VALUED view here takes its one constant and its count from
   * this buffer alone.
   */
  public static ValueVector createVector(ColumnEncoding codec, VectorMetadata metadata, ByteView buffer) {
    switch (codec.getEncoding()) {
    case FIXED:
    case GROWING:
      return createFixedVector(metadata, buffer);
    case SINGLE_VALUED:
      return createConstantVector(metadata, buffer);
    default:
      throw new IllegalArgumentException("Vector's encoding not supported: " + codec.getEncoding().name());
    }
  }

  /*
   * Create a vector with per value data of 2, 4 or 8 byte sections repeating
   */
  public static BufferedVector createFixedVector(VectorMetadata metadata, ByteView buffer) {
    switch (metadata.dataType) {
    case LONG:
      return new LongVector(metadata.name, buffer);
    case INTEGER:
      return new IntVector(metadata.name, buffer);
    case SHORT:
      return new ShortVector(metadata.name, buffer);
    default:
      throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
    }
  }

  /*
   * Value is constant throughout the column
   */
  public static FixedWidthVector createConstantVector(VectorMetadata metadata, ByteView buffer) {
    switch (metadata.dataType) {
    case LONG:
      return new ConstantLongVector(metadata.name, buffer);
    case INTEGER:
      return new ConstantIntVector(metadata.name, buffer);
    case SHORT:
      return new ConstantShortVector(metadata.name, buffer);
    default:
      throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
    }
  }

  /*
   * Value is constant throughout each buffer
   */
  public static FixedWidthVector createConstantVector(VectorMetadata metadata, List<ByteView> buffers) {
    switch (metadata.dataType) {
    case LONG:
      return new ConstantLongVector(metadata.name, buffers);
    case INTEGER:
      return new ConstantIntVector(metadata.name, buffers);
    case SHORT:
      return new ConstantShortVector(metadata.name, buffers);
    default:
      throw new IllegalArgumentException("Vector's data type not supported: " + metadata.dataType.name());
    }
  }

  public static VectorMetadata[] createVectorMetadatas(List<RelDataTypeField> fields) {
    VectorMetadata[] vectorMetadatas = new VectorMetadata[fields.size()];
    // The output keeps field order, so entry i of the array describes field i.
    for (int i = 0; i < fields.size(); i++) {
      vectorMetadatas[i] = createVectorMetadata(fields.get(i));
    }
    return vectorMetadatas;
  }

  public static VectorMetadata createVectorMetadata(RelDataTypeField field) {
    VectorMetadata vectorMetadata = new VectorMetadata();
    vectorMetadata.dataType = toDataType(field.getType().getSqlTypeName());
    vectorMetadata.name = field.getName();
    return vectorMetadata;
  }

  /**
   * Convert calcites types to backend types
   */
  public static VectorMetadata.VectorDataType toDataType(SqlTypeName type) {
    // FLOAT shares the 4-byte INTEGER type and SMALLINT maps to SHORT. Every other SQL type, for
    // example BIGINT or VARCHAR, falls back to LONG.
    switch (type) {
    case INTEGER:
    case FLOAT:
      return VectorMetadata.VectorDataType.INTEGER;
    case SMALLINT:
      return VectorMetadata.VectorDataType.SHORT;
    default:
      return VectorMetadata.VectorDataType.LONG;
    }
  }
}
