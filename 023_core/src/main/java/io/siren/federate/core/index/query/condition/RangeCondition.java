/*
 * Turns integer values read from the right field of a collection input into Lucene queries or
 * packed bounds against the left field. Each condition returns an iterator whose next call reads
 * one cell from the inherited reader. Exact, greater and less conditions read a UInt8 cell through
 * BoundValue.fromHolder with a step of 0, +1 or -1. Range conditions read a VarBinary cell of
 * encoded ranges and let the RangeType decode them. An unset cell, or a bound that would step out
 * of the int range, yields a match-nothing query from query iterators and null from bound
 * iterators.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.BytesPair;
import io.siren.federate.core.io.data.collection.CollectionInput;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

/**
 * Join conditions over integer values.
 *
 */
public abstract class RangeCondition extends FieldPair {
  public RangeCondition(String leftField, String rightField) {
    super(leftField, rightField);
  }

  /** Size of the buffer used to decode encoded ranges. */
  private static final int ENCODED_LENGTH = Long.BYTES + 3;

  /** A bound specification over a numeric bound value. */
  public static record BoundValue(int value) {
    /**
     * The holder's long value is narrowed to int, which keeps its low 32 bits. A null result
     * covers an unset cell and any step that would leave the int range, since > Integer.MAX_VALUE
     * and < Integer.MIN_VALUE have no inclusive equivalent. Otherwise the step turns an exclusive
     * bound inclusive; for example, > 5 with incValue 1 gives 6.
     */
    public static BoundValue fromHolder(VectorAccessor.Reader reader, int incValue) {
      NullableUInt8Holder holder = reader.readUInt8();

      if (holder.isSet == 0) {
        return null;
      }

      int value = (int) holder.value;

      // This is checked before the addition, because MAX_VALUE + 1 would wrap to MIN_VALUE and
      // yield a bound covering every integer.
      if (value == Integer.MAX_VALUE && incValue > 0) {
        return null;
      } else if (value == Integer.MIN_VALUE && incValue < 0) {
        return null;
      }

      value += incValue;

      return new BoundValue(value);
    }
  }

  /** The equals condition for integer values. */
  public static class IntEqualsCondition extends RangeCondition implements QueryProducer {
    public IntEqualsCondition(String joinField, String rightField) {
      super(joinField, rightField);
    }

    @Override
    public Iterator<Query> queries(CollectionInput joinKeyInput) {
      return new CollectionFieldIterator(joinKeyInput, rightField) {
        public Query nextQuery() {
          // A step of 0 uses the value as read, so only an unset cell gives null.
          BoundValue value = BoundValue.fromHolder(reader, 0);

          if (value == null) {
            return new MatchNoDocsQuery();
          }

          return IntPoint.newExactQuery(leftField, value.value());
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /**
   * Yields one stepped BoundValue, or null, per call to next, using the increment chosen by the
   * owning condition.
   */
  static class BoundIterator extends CollectionFieldIterator {
    private final int increment;

    public BoundIterator(CollectionInput joinKeyInput, String rightField, int incValue) {
      super(joinKeyInput, rightField);
      this.increment = incValue;
    }

    public BoundValue nextValue() {
      return BoundValue.fromHolder(reader, increment);
    }

    @Override
    public Object next() {
      return nextValue();
    }
  }

  /** A greater-than condition on integer values. */
  public static class IntGreaterThanCondition extends RangeCondition
      implements GreaterBoundable<BoundValue> {
    /** If this condition is exclusive (>) or not (>=). */
    private final boolean exclusive;

    /**
     * The packed Integer.MAX_VALUE, the fixed upper end of every greater-than pair.
     */
    private static final byte[] MAX_PACKED = IntPoint.pack(Integer.MAX_VALUE).bytes;
    private final int offset;

    public IntGreaterThanCondition(String joinField, String rightField, boolean exclusive) {
      super(joinField, rightField);
      this.exclusive = exclusive;
      // A step of +1 turns > v into >= v + 1; a step of 0 keeps >= v.
      this.offset = exclusive ? 1 : 0;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        public Query nextQuery() {
          BoundValue boxedValue = BoundValue.fromHolder(reader, offset);

          if (boxedValue == null) {
            return new MatchNoDocsQuery();
          }

          // The bound is inclusive after the step, so the range runs from it up to
          // Integer.MAX_VALUE.
          return IntPoint.newRangeQuery(leftField, boxedValue.value, Integer.MAX_VALUE);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }

    @Override
    public Iterator<BytesPair> encodedBounds(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {

        public BytesPair nextBounds() {
          BoundValue boxedValue = BoundValue.fromHolder(reader, offset);
          if (boxedValue != null) {
            // IntPoint.pack gives the 4-byte sortable encoding, matching valueLength.
            return new BytesPair(IntPoint.pack(boxedValue.value()).bytes, MAX_PACKED);
          }
          return null;
        }

        @Override
        public Object next() {
          return nextBounds();
        }
      };
    }

    @Override
    public Iterator<BoundValue> boundValues(CollectionInput joinKeyInput) {
      return new BoundIterator(joinKeyInput, rightField, offset);
    }

    @Override
    public boolean isExclusive() {
      return exclusive;
    }

    @Override
    public int valueLength() {
      return Integer.BYTES;
    }
  }

  /** A less-than condition on integer values. */
  public static class IntLessThanCondition extends RangeCondition
      implements LessBoundable<BoundValue> {
    /** If this condition is exclusive (<) or not (<=). */
    private final boolean exclusive;

    private static final byte[] MIN_PACKED = IntPoint.pack(Integer.MIN_VALUE).bytes;
    private final int offset;

    public IntLessThanCondition(String joinField, String rightField, boolean exclusive) {
      super(joinField, rightField);
      this.exclusive = exclusive;
      // A step of -1 turns < v into <= v - 1; a step of 0 keeps <= v.
      this.offset = exclusive ? -1 : 0;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        public Query nextQuery() {
          // 调用 fromHolder，传递 increment 值
          BoundValue boxedValue = BoundValue.fromHolder(reader, offset);

          if (boxedValue == null) {
            return new MatchNoDocsQuery();
          }

          // The range runs from Integer.MIN_VALUE up to the stepped, inclusive bound.
          return IntPoint.newRangeQuery(leftField, Integer.MIN_VALUE, boxedValue.value);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }

    @Override
    public boolean isExclusive() {
      return exclusive;
    }

    @Override
    public int valueLength() {
      return Integer.BYTES;
    }

    @Override
    public Iterator<BytesPair> encodedBounds(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {

        public BytesPair nextBounds() {
          BoundValue boxedValue = BoundValue.fromHolder(reader, offset);
          if (boxedValue != null) {
            // The packed minimum is the fixed lower end, and the packed stepped value is the upper
            // end.
            return new BytesPair(MIN_PACKED, IntPoint.pack(boxedValue.value()).bytes);
          }
          return null;
        }

        @Override
        public Object next() {
          return nextBounds();
        }
      };
    }

    @Override
    public Iterator<BoundValue> boundValues(CollectionInput joinKeyInput) {
      return new BoundIterator(joinKeyInput, rightField, offset);
    }
  }

  public static class RangeContainsCondition extends RangeCondition implements RangeContainable {
    private final RangeType rangeType;

    public RangeContainsCondition(RangeType rangeType, String joinField, String rightField) {
      super(joinField, rightField);
      this.rangeType = rangeType;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        public Query nextQuery() {
          NullableUInt8Holder holder = reader.readUInt8();

          if (holder.isSet == 0) {
            return new MatchNoDocsQuery();
          }

          // A degenerate range [v, v] with both ends inclusive matches documents whose left range
          // field contains v.
          return rangeType.containsQuery(leftField, (int) holder.value, (int) holder.value, true, true);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  public static class RangeIntersectsCondition extends RangeCondition
      implements RangeIntersectable {

    private final RangeType rangeType;

    public RangeIntersectsCondition(RangeType rangeType, String joinField, String rightField) {
      super(joinField, rightField);
      this.rangeType = rangeType;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        // The buffer is preallocated with ENCODED_LENGTH (11) bytes and reused on every call;
        // decodeInto fills it with the cell's encoded ranges.
        private final BytesRef buffer = new BytesRef(new byte[ENCODED_LENGTH]);

        public Query nextQuery() {
          NullableVarBinaryHolder holder = reader.readVarBinary();

          if (holder.isSet == 0) {
            return new MatchNoDocsQuery();
          }

          RangeEncoder.decodeInto(holder, buffer);

          try {
            List<RangeFieldMapper.Range> decoded = rangeType.decodeRanges(buffer);
            // Decoded endpoints arrive as Long values. The converter narrows them with
            // Math.toIntExact, which throws ArithmeticException for any endpoint outside the int
            // range.
            return RangeQueryBuilder.build(leftField, decoded, (f, from, to) -> {
              return rangeType.intersectsQuery(leftField, from, to, true, true);
            }, v -> Math.toIntExact((Long) v));
          } catch (IOException e) {
            throw new ElasticsearchException(e);
          }
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  public static class RangeWithinCondition extends RangeCondition implements RangeWithinable {
    private final RangeType rangeType;

    public RangeWithinCondition(RangeType rangeType, String joinField, String rightField) {
      super(joinField, rightField);
      this.rangeType = rangeType;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef buffer = new BytesRef(new byte[ENCODED_LENGTH]);

        public Query nextQuery() {
          NullableVarBinaryHolder holder = reader.readVarBinary();

          if (holder.isSet == 0) {
            return new MatchNoDocsQuery();
          }

          RangeEncoder.decodeInto(holder, buffer);

          try {
            List<RangeFieldMapper.Range> decoded = rangeType.decodeRanges(buffer);

            // The left field holds single integers, so each decoded range becomes a point range
            // query over [from, to], after the same exact narrowing to int.
            return RangeQueryBuilder.build(leftField, decoded,
                (f, from, to) -> IntPoint.newRangeQuery(leftField, (int) from, (int) to),
                v -> Math.toIntExact((Long) v));
          } catch (IOException e) {
            throw new ElasticsearchException(e);
          }
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }
}
