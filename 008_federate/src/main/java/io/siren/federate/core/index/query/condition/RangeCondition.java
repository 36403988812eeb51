/*
 * Builds range lookups for long, int and IP fields from two per-row bounds: the greater-than
 * condition supplies each row's lower bound and the less-than condition its upper bound. Each
 * concrete subclass walks both bound iterators in step. For each row it emits either a Lucene
 * point range query (queryIterator) or a list of packed byte range clauses (clauseIterator). A row
 * with a missing bound, or with the lower bound above the upper, yields MatchNoDocsQuery or an
 * empty list, so each next still returns one element and stays aligned with other conditions'
 * iterators. The query path also drops rows whose range does not overlap the bounds read for the
 * current leaf.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRangeClause;
import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.mutable.MutableValueInt;
import org.apache.lucene.util.mutable.MutableValueLong;

public abstract class RangeCondition<LT extends LessThanCondition<?>, GT extends GreaterThanCondition<?>>
    implements QueryClauseSource {
  /**
   * Source of each row's upper bound.
   */
  protected final LT lessThanCondition;
  /**
   * Source of each row's lower bound.
   */
  protected final GT greaterThanCondition;

  private final String leftField;

  public RangeCondition(String leftField, LT lessThanConditionQueryIterator,
      GT greaterThanConditionQueryIterator) {
    this.lessThanCondition = lessThanConditionQueryIterator;
    this.greaterThanCondition = greaterThanConditionQueryIterator;
    this.leftField = leftField;
  }

  @Override
  public String getLeftField() {
    return leftField;
  }

  @Override
  public Iterator<?> valueIterator(Batch collectionInput) {
    // Range conditions produce pairs of bounds, not single values, so this always throws.
    throw new UnsupportedOperationException("RangeConditionQueryIterable does not provides BoxedValueIterator");
  }


  @Override
  public String toString() {
    return "range(" + greaterThanCondition + ", " + lessThanCondition + ")";
  }

  @Override
  public String format(String... fields) {
    // Returns null; no textual form is produced for a range.
    return null;
  }

  /**
   * Long variant: bounds are longs, and clauses are packed with LongPoint encoding at 8 bytes per
   * bound.
   */
  public static class LongRangeCondition
      extends RangeCondition<NumericJoinCondition.LessThanJoinCondition, NumericJoinCondition.GreaterThanJoinCondition> {

    public LongRangeCondition(String leftField,
        NumericJoinCondition.LessThanJoinCondition lessThanConditionQueryBuilder,
        NumericJoinCondition.GreaterThanJoinCondition greaterThanConditionQueryBuilder) {
      super(leftField, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
    }

    @Override
    public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
      return new Iterator<>() {
        final Iterator<MutableValueLong> upperIterator = lessThanCondition.valueIterator(collectionInput);
        final Iterator<MutableValueLong> lowerIterator = greaterThanCondition.valueIterator(collectionInput);

        @Override
        public boolean hasNext() {
          // Both bound iterators advance together, and the pair ends as soon as either runs out.
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private List<PackedRangeClause> nextClause() {
          // Lower is read before upper, and both are always consumed, so a row with a missing
          // bound still moves both iterators on.
          MutableValueLong lowerBound = lowerIterator.next();
          MutableValueLong upperBound = upperIterator.next();
          // Example: bounds 3 and 7 give one clause for [3, 7]; bounds 7 and 3, or any bound not
          // set, give an empty list.
          if (lowerBound.exists && upperBound.exists && lowerBound.value <= upperBound.value) {
            // LongPoint.pack gives the sortable byte form used by point indexes, so the clause
            // bytes compare in the same order as the longs.
            return Collections.singletonList(
                new PackedRangeClause(LongPoint.pack(lowerBound.value).bytes, LongPoint.pack(upperBound.value).bytes));
          }
          return Collections.emptyList();
        }

        @Override
        public List<PackedRangeClause> next() {
          return nextClause();
        }

      };
    }

    @Override
    public int getByteWidth() {
      return Long.BYTES;
    }

    @Override
    public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context)
        throws IOException {
      return new Iterator<>() {
        final Iterator<MutableValueLong> upperIterator = lessThanCondition.valueIterator(collectionInput);
        final Iterator<MutableValueLong> lowerIterator = greaterThanCondition.valueIterator(collectionInput);
        // Bounds of the left field in this leaf, read once per iterator and checked for each row
        // through overlaps.
        final NumericJoinCondition.LongBounds bounds =
            NumericJoinCondition.LongBounds.readLeafBounds(context, getLeftField());

        @Override
        public boolean hasNext() {
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private Query nextQuery() {
          MutableValueLong lowerBound = lowerIterator.next();
          MutableValueLong upperBound = upperIterator.next();
          // A row needs both bounds, lower not above upper, and a range that overlaps the leaf's
          // bounds; e.g. bounds 3 and 7 give a LongPoint range over [3, 7] with both ends
          // inclusive.
          if (lowerBound.exists && upperBound.exists && lowerBound.value <= upperBound.value
              && bounds.overlaps(lowerBound.value, upperBound.value)) {
            return LongPoint.newRangeQuery(getLeftField(), lowerBound.value, upperBound.value);
          }
          // A no-match query, rather than a skipped row, keeps one query per row, so the join's
          // per-row conjunction stays aligned and simply matches nothing.
          return new MatchNoDocsQuery();
        }

        @Override
        public Query next() {
          return nextQuery();
        }

      };
    }

  }

  /**
   * Int variant, the same as the long one but with int bounds, IntPoint encoding and a 4-byte
   * width.
   */
  public static class IntRangeCondition
      extends RangeCondition<IntJoinCondition.IntLessThanCondition, IntJoinCondition.IntGreaterThanCondition> {

    public IntRangeCondition(String field, IntJoinCondition.IntLessThanCondition lessThanConditionQueryIterable,
        IntJoinCondition.IntGreaterThanCondition greaterThanConditionQueryIterable) {
      super(field, lessThanConditionQueryIterable, greaterThanConditionQueryIterable);
    }

    @Override
    public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
      return new Iterator<>() {
        final Iterator<MutableValueInt> upperIterator = lessThanCondition.valueIterator(collectionInput);
        final Iterator<MutableValueInt> lowerIterator = greaterThanCondition.valueIterator(collectionInput);

        @Override
        public boolean hasNext() {
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private List<PackedRangeClause> nextClause() {
          MutableValueInt lowerBound = lowerIterator.next();
          MutableValueInt upperBound = upperIterator.next();
          // Example: bounds 10 and 20 give one clause; 20 and 10, or a missing bound, give an
          // empty list.
          if (lowerBound.exists && upperBound.exists && lowerBound.value <= upperBound.value) {
            return Collections.singletonList(
                new PackedRangeClause(IntPoint.pack(lowerBound.value).bytes, IntPoint.pack(upperBound.value).bytes));
          }
          return Collections.emptyList();
        }

        @Override
        public List<PackedRangeClause> next() {
          return nextClause();
        }

      };
    }

    @Override
    public int getByteWidth() {
      return Integer.BYTES;
    }

    @Override
    public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context)
        throws IOException {
      return new Iterator<>() {
        final Iterator<MutableValueInt> upperIterator = lessThanCondition.valueIterator(collectionInput);
        final Iterator<MutableValueInt> lowerIterator = greaterThanCondition.valueIterator(collectionInput);
        // Bounds of the left field in this leaf, read once and used per row to drop ranges that
        // cannot match here.
        final IntJoinCondition.IntBounds bounds = IntJoinCondition.IntBounds.readLeafBounds(context, getLeftField());

        @Override
        public boolean hasNext() {
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private Query nextQuery() {
          MutableValueInt lowerBound = lowerIterator.next();
          MutableValueInt upperBound = upperIterator.next();
          if (lowerBound.exists && upperBound.exists && lowerBound.value <= upperBound.value
              && bounds.overlaps(lowerBound.value, upperBound.value)) {
            return IntPoint.newRangeQuery(getLeftField(), lowerBound.value, upperBound.value);
          }
          // Keeps one query per row even when the row cannot match.
          return new MatchNoDocsQuery();
        }

        @Override
        public Query next() {
          return nextQuery();
        }

      };
    }

  }

  /**
   * IP variant: bounds are 16-byte encoded addresses read as raw arrays, and a null array means
   * the row has no value.
   */
  public static class InetRangeCondition
      extends RangeCondition<IpRangeCondition.IpLessCondition, IpRangeCondition.IpGreaterCondition> {

    public InetRangeCondition(String leftField, IpRangeCondition.IpLessCondition lessThanConditionQueryBuilder,
        IpRangeCondition.IpGreaterCondition greaterThanConditionQueryBuilder) {
      super(leftField, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
    }

    @Override
    public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
      return new Iterator<>() {
        final VectorValueIterator<byte[]> upperIterator = lessThanCondition.createValueIterator(collectionInput);
        final VectorValueIterator<byte[]> lowerIterator = greaterThanCondition.createValueIterator(collectionInput);

        @Override
        public boolean hasNext() {
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private List<PackedRangeClause> nextClause() {
          byte[] lowerBound = lowerIterator.next();
          byte[] upperBound = upperIterator.next();

          // Unsigned byte comparison orders the encoded addresses the same way InetAddressPoint
          // sorts them.
          if (lowerBound != null && upperBound != null && Arrays.compareUnsigned(lowerBound, upperBound) <= 0) {
            // The arrays are cloned so each clause holds its own copies, independent of the arrays
            // returned by the iterators.
            return Collections.singletonList(
                new PackedRangeClause(lowerBound.clone(), upperBound.clone()));
          }
          return Collections.emptyList();
        }

        @Override
        public List<PackedRangeClause> next() {
          return nextClause();
        }

      };
    }

    @Override
    public int getByteWidth() {
      // 16 bytes, the width InetAddressPoint uses for every address.
      return InetAddressPoint.BYTES;
    }

    @Override
    public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context)
        throws IOException {
      return new Iterator<>() {
        final VectorValueIterator<byte[]> upperIterator = lessThanCondition.createValueIterator(collectionInput);
        final VectorValueIterator<byte[]> lowerIterator = greaterThanCondition.createValueIterator(collectionInput);
        // Bounds of the left field in this leaf, used by overlaps below to drop rows that cannot
        // match here.
        final IpRangeCondition.IpPointBounds bounds = IpRangeCondition.IpPointBounds.fromContext(context, getLeftField());

        @Override
        public boolean hasNext() {
          return upperIterator.hasNext() && lowerIterator.hasNext();
        }

        private Query nextQuery() {
          byte[] lowerBound = lowerIterator.next();
          byte[] upperBound = upperIterator.next();

          if (lowerBound != null && upperBound != null && Arrays.compareUnsigned(lowerBound, upperBound) <= 0
              && bounds.overlaps(lowerBound, upperBound)) {

            // The byte bounds are decoded back to InetAddress values because
            // InetAddressPoint.newRangeQuery takes addresses, with both ends inclusive.
            return InetAddressPoint.newRangeQuery(getLeftField(), InetAddressPoint.decode(lowerBound),
                InetAddressPoint.decode(upperBound));
          }
          return new MatchNoDocsQuery();
        }

        @Override
        public Query next() {
          return nextQuery();
        }

      };
    }

  }

}
