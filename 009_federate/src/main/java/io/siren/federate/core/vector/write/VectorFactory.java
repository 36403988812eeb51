/*
 * Picks a WriteableVector implementation from the column encoding and the field's data type. FIXED
 * allocates one buffer sized for numTuples values up front, GROWING starts from that size and adds
 * buffers as writes arrive, and SINGLE_VALUED keeps only a value and a count. Each encoding
 * supports LONG, INTEGER and SHORT data types only, and any other type gets an
 * IllegalArgumentException. The caller owns the returned vector and has to call release on it.
 */
package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.vector.read.ColumnEncoding;
import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.vector.write.PayloadKind.GrowingStrategy;

/**
 * Creates {@link WriteableVector}s depending on the configuration.
 *
 */
public class VectorFactory {

  private VectorFactory() {

  }

  public static WriteableVector create(ColumnEncoding vectorCodec, VectorMetadata vectorMetadata, GrowingStrategy growingStrategy,
                                       ManagedBufferManager bufferManager, int numTuples) {
    // The encoding decides how buffers are allocated, and the helpers then switch on the data type
    // to choose the value width.
    switch (vectorCodec.getEncoding()) {
      case FIXED:
        return createFixed(vectorMetadata, bufferManager, numTuples);
      case GROWING:
        return createGrowing(vectorMetadata, growingStrategy, bufferManager, numTuples);
      case SINGLE_VALUED:
        return createSingleValued(vectorMetadata);
      default:
        // Any encoding other than the three handled is refused rather than falling back to another
        // layout.
        throw new UnsupportedOperationException("Vector encoding " + vectorCodec.getEncoding().name() + " is not supported");
    }
  }

  private static GrowingWriteableVector createGrowing(VectorMetadata vectorMetadata, GrowingStrategy growingStrategy,
                                                      ManagedBufferManager bufferManager, int numTuples) {
    switch (vectorMetadata.dataType) {
      case LONG:
        // numTuples is turned into bytes by shifting: << 3 is ×8 for longs, << 2 ×4 for ints, << 1
        // ×2 for shorts; for example, 100 longs give 800 bytes. The shift is done in int
        // arithmetic, so it only gives this size while the product fits in an int.
        return new GrowingLongVector(growingStrategy, bufferManager, numTuples << 3);
      case INTEGER:
        return new GrowingIntVector(growingStrategy, bufferManager, numTuples << 2);
      case SHORT:
        return new GrowingShortVector(growingStrategy, bufferManager, numTuples << 1);
      default:
        throw new IllegalArgumentException("Got unknown vector type: " + vectorMetadata.dataType);
    }
  }

  private static WriteableVector createFixed(VectorMetadata vectorMetadata, ManagedBufferManager bufferManager, int numTuples) {
    switch (vectorMetadata.dataType) {
      case LONG:
        // The buffer is sized for exactly numTuples values, which is the most a fixed vector can
        // hold, since it never grows.
        return new FixedLongVector(bufferManager.allocate(numTuples << 3));
      case INTEGER:
        return new FixedIntVector(bufferManager.allocate(numTuples << 2));
      case SHORT:
        return new FixedShortVector(bufferManager.allocate(numTuples << 1));
      default:
        throw new IllegalArgumentException("Got unknown vector type: " + vectorMetadata.dataType);
    }
  }

  /**
   * No buffer manager or tuple count is needed here, because these vectors store one value and a
   * count in plain fields.
   */
  private static WriteableVector createSingleValued(VectorMetadata vectorMetadata) {
    switch (vectorMetadata.dataType) {
      case LONG:
        return new SingleValuedVector.LongSingleValuedVector();
      case INTEGER:
        return new SingleValuedVector.IntSingleValuedVector();
      case SHORT:
        return new SingleValuedVector.ShortSingleValuedVector();
      default:
        throw new IllegalArgumentException("Got unknown vector type: " + vectorMetadata.dataType);
    }
  }

}
