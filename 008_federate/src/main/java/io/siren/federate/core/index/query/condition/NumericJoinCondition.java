/*
 * Turns batches of right-side long values into Lucene queries on a left field, one query per value
 * read, for point comparisons and for range fields. Each nested condition reads the batch column
 * named by rightField through an iterator: BoundedValueIterator for single longs, or
 * RangeConditions.rangeIterator for encoded lists of ranges. Before building a query, a condition
 * compares the value with the left field's minimum and maximum in the current segment, taken from
 * LongBounds. It returns MatchNoDocsQuery when they cannot overlap or the row has no value. The
 * greater-than, less-than and range-list conditions also expose packed byte ranges through
 * clauseIterator, built from the same value iterators.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRangeClause;
import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.mutable.MutableValueLong;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.RangeFieldMapper.Range;
import org.elasticsearch.index.mapper.RangeType;

public abstract class NumericJoinCondition extends BaseJoinCondition {
    /**
     * Size argument passed to every RangeConditions.rangeIterator call in this class.
     */
    private static final int ENCODED_SIZE = 19;

    /**
     * Turns an exclusive lower bound into an inclusive one: for longs, x > 5 is the same as x >=
     * 6. Long.MAX_VALUE has no successor and nothing is greater than it, so the value is marked
     * absent. The row then yields no match instead of wrapping to Long.MIN_VALUE and matching
     * everything.
     */
    private static void incrementBound(MutableValueLong value) {
        assert value.exists;
        if (value.value != Long.MAX_VALUE) {
            value.value++;
        } else {
            value.exists = false;
        }
    }

    /**
     * Mirror of incrementBound for exclusive upper bounds: x < 5 becomes x <= 4, and
     * Long.MIN_VALUE is marked absent instead of wrapping to Long.MAX_VALUE.
     */
    private static void decrementBound(MutableValueLong value) {
        assert value.exists;
        if (value.value != Long.MIN_VALUE) {
            value.value--;
        } else {
            value.exists = false;
        }
    }

    /**
     * Reads one nullable long per row from the batch column into a single MutableValueLong that is
     * overwritten on every call, so a caller must use a value before asking for the next. A null
     * row takes the default if one is given and otherwise comes back with exists false. The bounds
     * handler runs only on non-null rows, so a default is never incremented or decremented.
     */
    static class BoundedValueIterator extends VectorValueIterator {
        private final Consumer<MutableValueLong> boundsHandler;
        private final MutableValueLong value;
        private final Long defaultValue;

        public BoundedValueIterator(Batch collectionInput, String field, Consumer<MutableValueLong> boundsHandlingFunction, Long defaultValue) {
            super(collectionInput, field);
            this.boundsHandler = boundsHandlingFunction;
            this.value = new MutableValueLong();
            this.defaultValue = defaultValue;
        }

        public MutableValueLong nextValue() {
            loadValue();
            return value;
        }

        private void loadValue() {
            NullableUInt8Holder nextLong = holders.nextHolder();
            // An isSet of zero marks a null entry in the Arrow vector.
            if (nextLong.isSet == 0) {
                if (this.defaultValue == null) {
                    this.value.exists = false;
                } else {
                    this.value.exists = true;
                    this.value.value = this.defaultValue;
                }
            } else {
                this.value.exists = true;
                this.value.value = nextLong.value;

                // With the exclusive greater-than handler, a stored 5 leaves this value at 6, and
                // a stored Long.MAX_VALUE leaves it absent.
                boundsHandler.accept(value);
            }
        }

        @Override
        public Object next() {
            return nextValue();
        }
    }

    /**
     * Decodes one row's bytes into its list of long ranges; the IOException is rethrown unchecked
     * because a Function cannot throw checked exceptions.
     */
    private static Function<BytesRef, List<Range>> rangeDecoder = bytesRef -> {
        try {
            return RangeType.LONG.decodeRanges(bytesRef);
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    };

    /**
     * Minimum and maximum of a left field within one segment, used to skip building queries that
     * cannot match there.
     */
    public static record LongBounds(long min, long max) {
        /**
         * Used when the segment has no points for the field, so every overlap check passes and the
         * query is still built.
         */
        final static LongBounds UNBOUNDED = new LongBounds(Long.MIN_VALUE, Long.MAX_VALUE);

        /**
         * Reads the first eight bytes of the segment's packed min and max, which is the layout of
         * a single-dimension LongPoint field.
         */
        public static LongBounds readLeafBounds(LeafReaderContext context, String leftField) throws IOException {
            PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                long contextMin = LongPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                long contextMax = LongPoint.decodeDimension(pointValues.getMaxPackedValue(), 0);
                return new LongBounds(contextMin, contextMax);
            }
            return UNBOUNDED;
        }

        /**
         * Closed-interval overlap test. With segment bounds [10, 20], the range [15,
         * Long.MAX_VALUE] gives 10 <= MAX and 15 <= 20, so true. The range [21, Long.MAX_VALUE]
         * fails on 21 <= 20, so false.
         */
        public boolean overlaps(long lowerBound, long upperBound) {
            assert lowerBound <= upperBound;
            return this.min <= upperBound && lowerBound <= this.max;
        }

        /**
         * Unboxes the range ends as longs; the range's from must not exceed its to, or the
         * assertion above fails when assertions are enabled.
         */
        public boolean overlaps(Range listElement) {
            return overlaps((long) listElement.getFrom(), (long)listElement.getTo());
        }

        /**
         * Meant for range fields, whose points pack a range's start first and its end after it, so
         * the result spans from the smallest stored start to the largest stored end.
         */
        public static LongBounds readLeafBoundsAt(LeafReaderContext context, String leftField) throws IOException {
            PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                long contextMin = LongPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                // The max is read from the second packed dimension
                long contextMax = LongPoint.decodeDimension(pointValues.getMaxPackedValue(), 8);
                return new LongBounds(contextMin, contextMax);
            }
            return UNBOUNDED;
        }

        public long getMin() {
            return min;
        }

        public long getMax() {
            return max;
        }
    }

    public NumericJoinCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public static class EqualJoinCondition extends NumericJoinCondition implements EqualityCondition {
        public EqualJoinCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                // No bounds adjustment and no default, so a null row yields MatchNoDocsQuery.
                private final BoundedValueIterator values = new BoundedValueIterator(collectionInput, rightField, v -> {}, null);
                private final LongBounds bounds = LongBounds.readLeafBounds(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueLong next = values.nextValue();
                    if (next.exists) {
                        // The point interval [v, v] overlaps only if v lies between the segment's
                        // min and max; with bounds [10, 20], a value of 25 builds no query for
                        // this segment.
                        if (bounds.overlaps(next.value, next.value)) {
                            return LongPoint.newExactQuery(leftField, next.value);
                        }
                    }

                    // Returned for null rows and for out-of-range values alike, so the iterator
                    // still yields exactly one query per value read.
                    return new MatchNoDocsQuery();
                }
            };
        }
    }

    public static class GreaterThanJoinCondition extends NumericJoinCondition implements GreaterThanCondition<MutableValueLong> {
        private final boolean exclusive;
        /**
         * Packed Long.MAX_VALUE, the fixed upper end of every clause this condition emits.
         */
        private final static byte[] maxPacked = LongPoint.pack(Long.MAX_VALUE).bytes;
        private final Consumer<MutableValueLong> boundsHandler;
        private final Long defaultBound;

        public GreaterThanJoinCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Exclusivity is applied to the values themselves, so every range built below can be
            // inclusive.
            this.boundsHandler = exclusive ? NumericJoinCondition::incrementBound : (v -> {});
            // With an open right bound, a null right value becomes Long.MIN_VALUE, and the range
            // [MIN, MAX] matches any left value; otherwise a null row matches nothing.
            this.defaultBound = rightOpenBound ? Long.MIN_VALUE : null;
        }

        @Override
        public int getByteWidth() {
            return Long.BYTES;
        }


        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                private final Iterator<MutableValueLong> values = valueIterator(collectionInput);
                private final LongBounds bounds = LongBounds.readLeafBounds(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueLong next = values.next();
                    if (next.exists) {
                        // An exclusive condition with right value 5 arrives here as 6 and gives
                        // newRangeQuery(left, 6, Long.MAX_VALUE); it is skipped when the segment's
                        // maximum is below 6.
                        if (bounds.overlaps(next.value, Long.MAX_VALUE)) {
                            return LongPoint.newRangeQuery(leftField, next.value, Long.MAX_VALUE);
                        }
                    }

                    return new MatchNoDocsQuery();
                }
            };
        }

        @Override
        public Iterator<MutableValueLong> valueIterator(Batch collectionInput) {
            return new BoundedValueIterator(collectionInput, rightField, boundsHandler, defaultBound);
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
            return new Iterator<List<PackedRangeClause>>() {
                private final Iterator<MutableValueLong> values = valueIterator(collectionInput);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    MutableValueLong next = values.next();
                    if (next.exists) {
                        // Absent rows, including an exclusive bound on Long.MAX_VALUE, give an
                        // empty list rather than a clause.
                        return Collections.singletonList(new PackedRangeClause(LongPoint.pack(next.value).bytes, maxPacked));
                    } else {
                        return Collections.emptyList();
                    }
                }
            };
        }
    }

    public static class LessThanJoinCondition extends NumericJoinCondition implements LessThanCondition<MutableValueLong> {
        private final boolean exclusive;
        /**
         * Packed Long.MIN_VALUE, the fixed lower end of every clause this condition emits.
         */
        private final static byte[] minPacked = LongPoint.pack(Long.MIN_VALUE).bytes;
        private final Consumer<MutableValueLong> boundsHandler;
        private final Long defaultBound;

        public LessThanJoinCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Mirrors the greater-than case: exclusive bounds are decremented, and an open right
            // bound turns a null into Long.MAX_VALUE, so [MIN, MAX] matches every left value.
            this.boundsHandler = exclusive ? NumericJoinCondition::decrementBound : (v -> {});
            this.defaultBound = rightOpenBound ? Long.MAX_VALUE : null;
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                private final Iterator<MutableValueLong> values = valueIterator(collectionInput);
                private final LongBounds bounds = LongBounds.readLeafBounds(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueLong next = values.next();
                    if (next.exists) {
                        // An exclusive condition with right value 5 arrives here as 4 and gives
                        // newRangeQuery(left, Long.MIN_VALUE, 4); it is skipped when the segment's
                        // minimum is above 4.
                        if (bounds.overlaps(Long.MIN_VALUE, next.value)) {
                            return LongPoint.newRangeQuery(leftField, Long.MIN_VALUE, next.value);
                        }
                    }

                    return new MatchNoDocsQuery();
                }
            };
        }


        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
            return new Iterator<List<PackedRangeClause>> () {
                private final Iterator<MutableValueLong> values = valueIterator(collectionInput);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    MutableValueLong next = values.next();
                    if (next.exists) {
                        return Collections.singletonList(new PackedRangeClause(minPacked, LongPoint.pack(next.value).bytes));
                    } else {
                        return Collections.emptyList();
                    }
                }
            };
        }

        @Override
        public Iterator<MutableValueLong> valueIterator(Batch collectionInput) {
            return new BoundedValueIterator(collectionInput, rightField, boundsHandler, defaultBound);
        }

        @Override
        public int getByteWidth() {
            return Long.BYTES;
        }
    }

    public static class RangesJoinCondition extends NumericJoinCondition implements RangeListCondition {
        public RangesJoinCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                // Each row decodes to a list of ranges; RangeConditions.toQuery receives the
                // segment overlap test and a factory that builds a LongPoint range query for a
                // range's ends.
                private final VectorValueIterator<List<Range>> values = RangeConditions.rangeIterator(collectionInput, rightField, rangeDecoder, ENCODED_SIZE);
                final LongBounds bounds = LongBounds.readLeafBounds(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    List<Range> ranges = values.next();
                    return RangeConditions.toQuery(leftField, ranges, bounds::overlaps,
                            (String field, Long from, Long to) -> LongPoint.newRangeQuery(leftField, from, to));
                }
            };
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
            return new Iterator<List<PackedRangeClause>>() {
                private final VectorValueIterator<List<Range>> values = RangeConditions.rangeIterator(collectionInput, rightField, rangeDecoder, ENCODED_SIZE);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    List<Range> ranges = values.next();
                    // Builds one packed clause per decoded range from its from and to; an empty
                    // range list gives an empty clause list.
                    List<PackedRangeClause> clauses = new ArrayList<>(ranges.size());
                    for (Range range : ranges) {
                        clauses.add(new PackedRangeClause(LongPoint.pack((Long) range.getFrom()).bytes, LongPoint.pack((Long) range.getTo()).bytes));
                    }

                    return clauses;
                }
            };
        }

        @Override
        public Iterator<?> valueIterator(Batch collectionInput) {
            return RangeConditions.rangeIterator(collectionInput, rightField, rangeDecoder, ENCODED_SIZE);
        }

        @Override
        public int getByteWidth() {
            // Matches the eight-byte length of a value packed by LongPoint.pack.
            return Long.BYTES;
        }
    }

    public static class ContainsJoinCondition extends NumericJoinCondition implements ContainmentCondition {
        public ContainsJoinCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                // Each right value is a single long tested against range documents in the left
                // field, which is why the bounds come from readLeafBoundsAt.
                private final BoundedValueIterator values = new BoundedValueIterator(collectionInput, rightField, v -> {}, null);
                final LongBounds bounds = LongBounds.readLeafBoundsAt(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueLong next = values.nextValue();
                    if (next.exists) {
                        if (bounds.overlaps(next.value, next.value)) {
                            // Matches left ranges that contain the value, with both ends of the
                            // stored range counted.
                            return RangeType.LONG.containsQuery(leftField, next.value, next.value, true, true);
                        }
                    }

                    return new MatchNoDocsQuery();
                }
            };
        }
    }

    public static class IntersectsJoinCondition extends NumericJoinCondition implements IntersectionCondition {
        public IntersectsJoinCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            return new Iterator<Query> () {
                private final VectorValueIterator<List<Range>> values = RangeConditions.rangeIterator(collectionInput, rightField, rangeDecoder, ENCODED_SIZE);
                // The bounds span all stored left ranges, so the overlap test passes for any right
                // range that touches part of that span.
                final LongBounds bounds = LongBounds.readLeafBoundsAt(context, leftField);

                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    List<Range> ranges = values.next();
                    return RangeConditions.toQuery(leftField, ranges, bounds::overlaps,
                            (field, from, to) -> RangeType.LONG.intersectsQuery(leftField, (Long) from, (Long) to, true, true));
                }
            };
        }
    }
}
