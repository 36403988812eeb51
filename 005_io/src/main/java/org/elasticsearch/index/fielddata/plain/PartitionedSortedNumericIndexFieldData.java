/*
 * Supplies numeric field data whose per-segment values come from a call to `a` with the segment
 * context, the field name and a partition lookup function, instead of from the segment's own doc
 * values. `load` picks a leaf class by numeric type, and each leaf stores those three inputs and
 * calls `a` again on every value request. The long leaf returns the result unchanged. The double
 * leaf decodes it from sortable long bits. The float and half-float leaves wrap it in value
 * classes nested in `SortedNumericIndexFieldData`, built through constructors found by reflection.
 */
package org.elasticsearch.index.fielddata.plain;

import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.util.function.Function;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.index.fielddata.FieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;
import org.elasticsearch.index.fielddata.NumericDoubleValues;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;

public class PartitionedSortedNumericIndexFieldData extends SortedNumericIndexFieldData {

  private final IndexNumericFieldData.NumericType numericType;

  /**
   * Given unchanged to every leaf built by `load`, which passes it on to `a`.
   */
  private final Function<Integer, PacketGroup> partitionLookup;

  public PartitionedSortedNumericIndexFieldData(final String fieldName, final IndexNumericFieldData.NumericType numericType,
      final Function<Integer, PacketGroup> tuplesPartitionLookup) {
    super(fieldName, numericType);
    this.numericType = numericType;
    partitionLookup = tuplesPartitionLookup;
  }

  @Override
  public LeafNumericFieldData load(final LeafReaderContext context) {
    final String field = getFieldName();
    // Only HALF_FLOAT, FLOAT and DOUBLE get their own leaf classes; every other type goes to the
    // long leaf, which is the only one that also receives `numericType`.
    switch (numericType) {
      case HALF_FLOAT:
        return new PartitionedHalfFloatLeafFieldData(context, field, partitionLookup);
      case FLOAT:
        return new PartitionedFloatLeafFieldData(context, field, partitionLookup);
      case DOUBLE:
        return new PartitionedDoubleLeafFieldData(context, field, partitionLookup);
      default:
        return new PartitionedLongLeafFieldData(context, field, numericType, partitionLookup);
    }
  }

  static final class PartitionedLongLeafFieldData extends b {
    final LeafReaderContext leafContext;
    final String fieldName;
    final Function<Integer, PacketGroup> partitionLookup;

    PartitionedLongLeafFieldData(final LeafReaderContext leafContext, final String fieldName,
        final IndexNumericFieldData.NumericType numericType, final Function<Integer, PacketGroup> tuplesPartitionLookup) {
      super(0L, numericType);
      this.leafContext = leafContext;
      this.fieldName = fieldName;
      partitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      // Each call makes a new call to `a`, so every caller gets its own values object with no
      // conversion applied.
      return a(leafContext, fieldName, partitionLookup);
    }
  }

  static final class PartitionedDoubleLeafFieldData extends a {
    final LeafReaderContext leafContext;
    final String fieldName;
    final Function<Integer, PacketGroup> partitionLookup;

    PartitionedDoubleLeafFieldData(final LeafReaderContext leafContext, final String fieldName,
        final Function<Integer, PacketGroup> tuplesPartitionLookup) {
      super(0L);
      this.leafContext = leafContext;
      this.fieldName = fieldName;
      partitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      final SortedNumericDocValues raw = a(leafContext, fieldName, partitionLookup);
      // The raw longs are read as sortable-long encodings of doubles and decoded back to double
      // values.
      return FieldData.sortableLongBitsToDoubles(raw);
    }
  }

  static final class PartitionedFloatLeafFieldData extends a {

    // Value wrappers nested in SortedNumericIndexFieldData, reached by reflection
    private static final Constructor<NumericDoubleValues> singleFloatConstructor = ReflectionUtil.findConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$SingleFloatValues",
        NumericDocValues.class);

    /**
     * Both constructors are looked up once, when the class is initialized, and shared by all
     * instances; the single variant takes `NumericDocValues` and the multi variant takes
     * `SortedNumericDocValues`.
     */
    private static final Constructor<SortedNumericDoubleValues> multiFloatConstructor = ReflectionUtil.findConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$MultiFloatValues",
        SortedNumericDocValues.class);

    final LeafReaderContext leafContext;
    final String fieldName;
    final Function<Integer, PacketGroup> partitionLookup;

    PartitionedFloatLeafFieldData(final LeafReaderContext leafContext, final String fieldName,
        final Function<Integer, PacketGroup> tuplesPartitionLookup) {
      super(0L);
      this.leafContext = leafContext;
      this.fieldName = fieldName;
      partitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {

      final SortedNumericDocValues raw = a(leafContext, fieldName, partitionLookup);
      // Non-null only when `raw` is a singleton view over single-valued doc values; otherwise
      // null, and the multi-valued wrapper is used.
      final NumericDocValues single = DocValues.unwrapSingleton(raw);

      if (single != null) {
        // The single-value wrapper yields at most one double per document, and
        // `FieldData.singleton` turns it back into the sorted multi-value interface that this
        // method must return.
        return FieldData.singleton(ReflectionUtil.newInstance(singleFloatConstructor, new Object[]{single}));
      } else {
        // The multi-value wrapper converts every value of `raw`, so no singleton adapter is
        // needed.
        return ReflectionUtil.newInstance(multiFloatConstructor, new Object[]{raw});
      }

    }
  }

  /**
   * Follows the float leaf step for step and differs only in the two nested wrapper classes it
   * builds.
   */
  static final class PartitionedHalfFloatLeafFieldData extends a {

    // Value wrappers nested in SortedNumericIndexFieldData, reached by reflection
    private static final Constructor<NumericDoubleValues> singleHalfFloatConstructor = ReflectionUtil.findConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$SingleHalfFloatValues",
        NumericDocValues.class);

    private static final Constructor<SortedNumericDoubleValues> multiHalfFloatConstructor = ReflectionUtil.findConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$MultiHalfFloatValues",
        SortedNumericDocValues.class);

    final LeafReaderContext leafContext;
    final String fieldName;
    final Function<Integer, PacketGroup> partitionLookup;

    PartitionedHalfFloatLeafFieldData(final LeafReaderContext leafContext, final String fieldName,
        final Function<Integer, PacketGroup> tuplesPartitionLookup) {
      super(0L);
      this.leafContext = leafContext;
      this.fieldName = fieldName;
      partitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {

      // Fetched again on each call, as in the float leaf.
      final SortedNumericDocValues raw = a(leafContext, fieldName, partitionLookup);
      final NumericDocValues single = DocValues.unwrapSingleton(raw);

      if (single != null) {
        return FieldData.singleton(ReflectionUtil.newInstance(singleHalfFloatConstructor, new Object[]{single}));
      } else {
        return ReflectionUtil.newInstance(multiHalfFloatConstructor, new Object[]{raw});
      }

    }
  }

}
