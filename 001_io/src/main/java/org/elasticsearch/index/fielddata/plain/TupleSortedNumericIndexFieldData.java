/*
 * Serves numeric field data for a segment from a tuple stream rather than from the index's stored
 * doc values. load picks a leaf class by numeric type. Each leaf keeps the segment context, the
 * field name and the lookup function, and builds nothing up front. Every values request calls the
 * shared static helper, which applies the lookup to the segment, finds the document-id and value
 * columns, and wraps them as SortedNumericDocValues. Long types return those values directly, and
 * the other types decode them into doubles.
 */
package org.elasticsearch.index.fielddata.plain;

import io.siren.federate.core.io.tuples.input.TuplesInput;
import io.siren.federate.core.io.tuples.schema.ColumnLookup;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.reflect.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.util.function.Function;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.elasticsearch.index.fielddata.FieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;
import org.elasticsearch.index.fielddata.NumericDoubleValues;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;

/**
 * Leaf data is created per segment on each load call, and the tuple lookup runs only when values
 * are requested from a leaf.
 */
public class TupleSortedNumericIndexFieldData extends SortedNumericIndexFieldData {

  /**
   * Kept here as well as in the superclass because load switches on it to choose the leaf class.
   */
  private final NumericType numericType;
  /**
   * Maps a segment context to its tuples; applied again on every getLongValues or getDoubleValues
   * call, so each call gets a fresh values instance.
   */
  private final Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup;

  public TupleSortedNumericIndexFieldData(String fieldName, NumericType numericType, Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
    super(fieldName, numericType);
    this.numericType = numericType;
    this.tuplesPartitionLookup = tuplesPartitionLookup;
  }

  @Override
  public LeafNumericFieldData load(LeafReaderContext context) {
    String field = getFieldName();
    // Double, float and half-float each need their own decoding of the stored long bits. Every
    // other type is exposed as plain longs through LongLeafFieldData.
    switch (numericType) {
      case HALF_FLOAT:
        return new HalfFloatLeafFieldData(context, field, tuplesPartitionLookup);
      case FLOAT:
        return new FloatLeafFieldData(context, field, tuplesPartitionLookup);
      case DOUBLE:
        return new DoubleLeafFieldData(context, field, tuplesPartitionLookup);
      default:
        return new LongLeafFieldData(context, field, numericType, tuplesPartitionLookup);
    }
  }

  // Builds doc values over the tuples of the segment, using the "_doc_id" column for the document ids.
  private static SortedNumericDocValues sortedNumericDocValues(LeafReaderContext context, String field,
      Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
    // Columns are found by name in the tuples' field list, so the tuples must carry both a
    // "_doc_id" column and a column named exactly like the field.
    TuplesInput tuplesInput = tuplesPartitionLookup.apply(context);
    PhysicalField[] fields = tuplesInput.getFields();
    int docColumnIndex = ColumnLookup.indexOf(fields, "_doc_id");
    int valueColumnIndex = ColumnLookup.indexOf(fields, field);
    // The segment's maxDoc is handed over together with the two column positions and the tuples
    // input.
    return new org.apache.lucene.index.TupleNumericDocValues(tuplesInput, docColumnIndex, valueColumnIndex, context.reader().maxDoc());
  }

  static final class LongLeafFieldData extends LeafLongFieldData {

    final LeafReaderContext readerContext;
    final String field;
    final Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup;

    LongLeafFieldData(LeafReaderContext readerContext, String field, NumericType numericType,
        Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
      // The first argument is the RAM usage the leaf reports; it is 0 because the leaf stores only
      // references and builds values on demand.
      super(0L, numericType);
      this.readerContext = readerContext;
      this.field = field;
      this.tuplesPartitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      // Longs need no decoding, so the tuple values are returned as they come.
      return sortedNumericDocValues(readerContext, field, tuplesPartitionLookup);
    }
  }

  static final class DoubleLeafFieldData extends LeafDoubleFieldData {

    final LeafReaderContext readerContext;
    final String field;
    final Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup;

    DoubleLeafFieldData(LeafReaderContext readerContext, String field,
        Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
      // Reports 0 bytes of RAM, as the long leaf does.
      super(0L);
      this.readerContext = readerContext;
      this.field = field;
      this.tuplesPartitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      SortedNumericDocValues raw = sortedNumericDocValues(readerContext, field, tuplesPartitionLookup);
      // Each stored long is read as the sortable-long encoding of a double and turned back into
      // that double, which keeps the original ordering of values.
      return FieldData.sortableLongBitsToDoubles(raw);
    }
  }

  static final class FloatLeafFieldData extends LeafDoubleFieldData {

    /**
     * The float decoders are nested classes of SortedNumericIndexFieldData reached by name through
     * reflection. The lookups run when FloatLeafFieldData is first initialized, so renaming those classes breaks
     * float fields at that point.
     */
    private static final Constructor<NumericDoubleValues> singleFloatValuesConstructor = ReflectionUtil.getConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$SingleFloatValues", NumericDocValues.class);
    private static final Constructor<SortedNumericDoubleValues> multiFloatValuesConstructor = ReflectionUtil.getConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$MultiFloatValues", SortedNumericDocValues.class);

    final LeafReaderContext readerContext;
    final String field;
    final Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup;

    FloatLeafFieldData(LeafReaderContext readerContext, String field,
        Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
      super(0L);
      this.readerContext = readerContext;
      this.field = field;
      this.tuplesPartitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      SortedNumericDocValues raw = sortedNumericDocValues(readerContext, field, tuplesPartitionLookup);
      // unwrapSingleton returns the single-valued view only when the raw values wrap one, and
      // returns null otherwise; this picks which decoder fits.
      NumericDocValues single = DocValues.unwrapSingleton(raw);
      if (single != null) {
        // Single-valued case: the float decoder reads one value per document, and
        // FieldData.singleton adapts it to the sorted multi-valued interface callers expect.
        return FieldData.singleton(ReflectionUtil.newInstance(singleFloatValuesConstructor, single));
      } else {
        // Multi-valued case: the decoder walks all values of each document.
        return ReflectionUtil.newInstance(multiFloatValuesConstructor, raw);
      }
    }
  }

  /**
   * Used for the HALF_FLOAT type; the stored longs carry half-float bits that need their own
   * decoders.
   */
  static final class HalfFloatLeafFieldData extends LeafDoubleFieldData {

    /**
     * Same layout as FloatLeafFieldData, but with the half-float decoders.
     */
    private static final Constructor<NumericDoubleValues> singleHalfFloatValuesConstructor = ReflectionUtil.getConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$SingleHalfFloatValues", NumericDocValues.class);
    private static final Constructor<SortedNumericDoubleValues> multiHalfFloatValuesConstructor = ReflectionUtil.getConstructor(
        "org.elasticsearch.index.fielddata.plain.SortedNumericIndexFieldData$MultiHalfFloatValues", SortedNumericDocValues.class);

    final LeafReaderContext readerContext;
    final String field;
    final Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup;

    HalfFloatLeafFieldData(LeafReaderContext readerContext, String field,
        Function<LeafReaderContext, TuplesInput> tuplesPartitionLookup) {
      super(0L);
      this.readerContext = readerContext;
      this.field = field;
      this.tuplesPartitionLookup = tuplesPartitionLookup;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      SortedNumericDocValues raw = sortedNumericDocValues(readerContext, field, tuplesPartitionLookup);
      NumericDocValues single = DocValues.unwrapSingleton(raw);
      if (single != null) {
        // As for floats, a single-valued source gets the single decoder wrapped by
        // FieldData.singleton, and any other source gets the multi-valued decoder.
        return FieldData.singleton(ReflectionUtil.newInstance(singleHalfFloatValuesConstructor, single));
      } else {
        return ReflectionUtil.newInstance(multiHalfFloatValuesConstructor, raw);
      }
    }
  }
}
