/*
 * Supplies numeric field data whose values come from running a field script on each document
 * instead of reading stored doc values. `load` picks a leaf class by numeric type. The long leaf
 * wraps a `ScriptValueIterator` directly and accepts numbers and booleans. The double, float and
 * half-float leaves read doubles through `ScriptDoubleValues`, and their long views encode those
 * doubles as sortable bits of the matching width. `ScriptValueIterator` holds the shared state:
 * the script instance, the current document, and a buffer of that document's values with a read
 * cursor. A caller must position it with `advanceExact2`, `advanceTo` or `nextDoc` before reading
 * at most `docValueCount` values.
 */
package org.elasticsearch.index.fielddata.plain;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.lucene.document.HalfFloatPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.AbstractSortedNumericDocValues;
import org.elasticsearch.index.fielddata.FieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;
import org.elasticsearch.index.fielddata.SortedNumericDoubleValues;
import org.elasticsearch.script.FieldScript;

public class ScriptSortedNumericIndexFieldData extends SortedNumericIndexFieldData {

  /**
   * Read by the inner classes through the enclosing instance; every `ScriptValueIterator` builds
   * its own script from it, bound to one segment.
   */
  private final FieldScript.LeafFactory scriptFactory;

  public ScriptSortedNumericIndexFieldData(final String fieldName, final IndexNumericFieldData.NumericType numericType,
      final FieldScript.LeafFactory scriptFactory) {
    super(fieldName, numericType);
    this.scriptFactory = scriptFactory;
  }

  @Override
  public LeafNumericFieldData load(final LeafReaderContext context) {
    // The numeric type is kept by the superclass; all types other than the three floating ones go
    // to the long leaf.
    switch (getNumericType()) {
      case HALF_FLOAT:
        return new ScriptHalfFloatLeafFieldData(context);
      case FLOAT:
        return new ScriptFloatLeafFieldData(context);
      case DOUBLE:
        return new ScriptDoubleLeafFieldData(context);
      default:
        return new ScriptLongLeafFieldData(context, getNumericType());
    }
  }

  final class ScriptLongLeafFieldData extends b {
    final LeafReaderContext leafContext;

    ScriptLongLeafFieldData(final LeafReaderContext leafContext, final IndexNumericFieldData.NumericType numericType) {
      super(0L, numericType);
      this.leafContext = leafContext;
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      // Each call builds a new iterator, and so a new script instance, so returned value objects
      // never share a cursor.
      final ScriptValueIterator scriptIterator = new ScriptValueIterator(leafContext);
      return new SortedNumericDocValues() {

        @Override
        public long nextValue() {
          // Reads the next buffered value; calling this more than `docValueCount` times after a
          // positioning call reads past the current document's values.
          final Object currentValue = scriptIterator.nextObject();
          if (currentValue instanceof Number) {
            return ((Number) currentValue).longValue();
          } else if (currentValue instanceof Boolean) {
            // A boolean maps to 1 for true and 0 for false; any other non-number, null included,
            // throws.
            return (Boolean) currentValue ? 1L : 0L;
          } else {
            throw new IllegalArgumentException("Unknown value type: " + currentValue);
          }
        }

        @Override
        public int docValueCount() {
          return scriptIterator.valueCount;
        }

        @Override
        public boolean advanceExact(final int docId) throws IOException {
          // Returns false when the script yields null for the document, leaving zero values.
          return scriptIterator.advanceExact2(docId);
        }

        @Override
        public int docID() {
          return scriptIterator.docId;
        }

        @Override
        public int nextDoc() {
          // `docId` starts at -1, so the first call moves to document 0. With maxDoc 3 the calls
          // return 0, 1, 2 and then NO_MORE_DOCS. Every document is visited, including those where
          // the script returned null; those simply have a count of 0.
          if (scriptIterator.docId >= leafContext.reader().maxDoc() - 1) {
            return scriptIterator.docId = NO_MORE_DOCS;
          }
          // The pre-increment moves the cursor first, and the result of `advanceExact2` is ignored
          // because this method stops on every document.
          scriptIterator.advanceExact2(++(scriptIterator.docId));
          return scriptIterator.docId;
        }

        @Override
        public int advance(final int target) throws IOException {
          // Positions on the target itself and returns it when it lies within the segment, whether
          // or not the script produced values there.
          if (target >= leafContext.reader().maxDoc()) {
            return scriptIterator.docId = NO_MORE_DOCS;
          }
          return scriptIterator.advanceTo(target);
        }

        @Override
        public long cost() {
          // Reports zero cost whatever the segment size.
          return 0;
        }
      };
    }

    @Override
    public Collection<Accountable> getChildResources() {
      // The script-backed leaf reports no child memory resources.
      return Collections.emptyList();
    }
  }

  final class ScriptDoubleLeafFieldData extends a {
    final LeafReaderContext leafContext;

    ScriptDoubleLeafFieldData(final LeafReaderContext leafContext) {
      super(0L);
      this.leafContext = leafContext;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      // A new values object, and so a new script instance, on every call.
      return new ScriptDoubleValues(leafContext);
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      // Encodes each script double as sortable long bits for callers that need longs.
      return FieldData.toSortableLongBits(getDoubleValues());
    }
  }

  final class ScriptFloatLeafFieldData extends a {
    final LeafReaderContext leafContext;

    ScriptFloatLeafFieldData(final LeafReaderContext leafContext) {
      super(0L);
      this.leafContext = leafContext;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      return new ScriptDoubleValues(leafContext);
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      return new AbstractSortedNumericDocValues() {
        // Created once per anonymous instance, so positioning and reading in this view share one
        // script iterator.
        private final SortedNumericDoubleValues doubleValues = getDoubleValues();

        @Override
        public boolean advanceExact(final int target) throws IOException {
          return doubleValues.advanceExact(target);
        }

        @Override
        public long nextValue() throws IOException {
          // The double is narrowed to float before being encoded as a sortable int, which is then
          // widened to long.
          return NumericUtils.floatToSortableInt((float) doubleValues.nextValue());
        }

        @Override
        public int docValueCount() {
          return doubleValues.docValueCount();
        }
      };
    }
  }

  final class ScriptHalfFloatLeafFieldData extends a {
    final LeafReaderContext leafContext;

    ScriptHalfFloatLeafFieldData(final LeafReaderContext leafContext) {
      super(0L);
      this.leafContext = leafContext;
    }

    @Override
    public SortedNumericDoubleValues getDoubleValues() {
      return new ScriptDoubleValues(leafContext);
    }

    @Override
    public SortedNumericDocValues getLongValues() {
      return new AbstractSortedNumericDocValues() {
        private final SortedNumericDoubleValues doubleValues = getDoubleValues();

        @Override
        public boolean advanceExact(final int target) throws IOException {
          return doubleValues.advanceExact(target);
        }

        @Override
        public long nextValue() throws IOException {
          // Narrowed to float, then encoded as a sortable half-float short and widened to long.
          return HalfFloatPoint.halfFloatToSortableShort((float) doubleValues.nextValue());
        }

        @Override
        public int docValueCount() {
          return doubleValues.docValueCount();
        }
      };
    }
  }

  /**
   * Shared by the double, float and half-float leaves; unlike the long path it rejects booleans
   * and accepts only `Number` values.
   */
  private class ScriptDoubleValues extends SortedNumericDoubleValues {

    private final ScriptValueIterator scriptValues;

    public ScriptDoubleValues(final LeafReaderContext leafContext) {
      scriptValues = new ScriptValueIterator(leafContext);
    }

    @Override
    public boolean advanceExact(final int doc) throws IOException {
      return scriptValues.advanceExact2(doc);
    }

    @Override
    public double nextValue() throws IOException {
      final Object currentValue = scriptValues.nextObject();
      if (currentValue instanceof Number) {
        return ((Number) currentValue).doubleValue();
      } else {
        throw new IllegalArgumentException("Unknown value type: " + currentValue);
      }
    }

    @Override
    public int docValueCount() {
      return scriptValues.valueCount;
    }

  }

  /**
   * Runs the field script per document and buffers the returned value(s).
   */
  private class ScriptValueIterator {
    private final FieldScript script;
    /**
     * -1 before the first positioning call, which `nextDoc` relies on to start at document 0.
     */
    int docId = -1;
    /**
     * The number of values for `docId`; `valueIndex` is the read cursor into `values`.
     */
    int valueCount;
    int valueIndex;
    /**
     * Starts with one slot and grows to the largest collection seen. It never shrinks, so slots
     * past `valueCount` can still hold values from earlier documents.
     */
    Object[] values = new Object[1];

    private ScriptValueIterator(final LeafReaderContext leafContext) {
      try {
        // The factory's IOException is rethrown unchecked, so building a values object fails at
        // once if the script cannot be created.
        script = scriptFactory.newInstance(leafContext);
      } catch (final IOException e) {
        throw new ElasticsearchException("Unable to create a search script", e);
      }
    }

    Object nextObject() {
      // Post-increment: returns the current slot and moves the cursor to the next one.
      return values[valueIndex++];
    }

    public boolean advanceExact2(final int doc) {
      script.setDocument(doc);
      docId = doc;
      final Object v = script.execute();
      if (v != null) {
        // A collection result is copied in its own iteration order with no sorting; for example, a
        // list of 3 and 1 gives `valueCount` 2, with `values[0]` = 3 and `values[1]` = 1.
        if (v instanceof Collection) {
          final Collection<?> values = (Collection<?>) v;
          valueCount = values.size();
          // The buffer is replaced only when it is too small, and old entries are not copied
          // because the loop below overwrites them.
          if (this.values.length < valueCount) {
            this.values = new Object[valueCount];
          }
          int i = 0;
          for (final Object o : values) {
            this.values[i++] = o;
          }
        } else {
          // Any non-collection, non-null result counts as a single value in slot 0.
          valueCount = 1;
          this.values[0] = v;
        }
        // Rewinds the cursor so `nextObject` starts at the first value of the new document.
        valueIndex = 0;
        return true;
      } else {
        // A null result means the document has no values; both counters are reset so stale values
        // are not read.
        valueCount = 0;
        valueIndex = 0;
        return false;
      }
    }

    /**
     * Like `advanceExact2`, but it always returns the target document itself instead of a found
     * flag.
     */
    public int advanceTo(final int doc) {
      script.setDocument(doc);
      docId = doc;
      // Cleared before the script runs, so a null result leaves the document with zero values
      // without a separate branch.
      valueCount = 0;
      valueIndex = 0;
      final Object v = script.execute();
      if (v != null) {
        if (v instanceof Collection) {
          final Collection<?> values = (Collection<?>) v;
          valueCount = values.size();
          if (this.values.length < valueCount) {
            this.values = new Object[valueCount];
          }
          int i = 0;
          for (final Object o : values) {
            this.values[i++] = o;
          }
        } else {
          valueCount = 1;
          this.values[0] = v;
        }
      }
      // Returned even when the script produced nothing, so `advance` stops exactly on its target.
      return doc;
    }
  }

}
