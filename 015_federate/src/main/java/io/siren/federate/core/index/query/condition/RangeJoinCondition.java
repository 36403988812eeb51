/*
 * Turns the right-hand values of a join, read row by row from a CollectionInput column, into
 * Lucene queries or packed ranges on a long-valued left field. Each subclass hands out lazy
 * iterators built on FieldVectorIterator, where every next() reads exactly one row from the shared
 * values iterator. ValueBound shifts a value by 0, +1 or -1 so that strict comparisons become
 * inclusive ranges. RangeBounds holds a segment's indexed minimum and maximum, so rows that cannot
 * match in that segment yield MatchNoDocsQuery. The range-field subclasses decode binary-encoded
 * range lists through the Elasticsearch RangeType.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.codec.VarBinaryConverter;
import io.siren.federate.core.index.query.PackedRange;
import io.siren.federate.core.io.data.collection.CollectionInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

public abstract class RangeJoinCondition extends Condition {
    /**
     * Size of the byte buffer each range iterator allocates once and then reuses for every row it
     * decodes.
     */
    private static final int ENCODED_LENGTH = 19;

    public RangeJoinCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public record ValueBound(long value) {
        /** Reads the next value and increments it; returns null if the increment would overflow */
        public static ValueBound advance(ColumnVector.VectorValueIterator valueIterator, long incValue, ValueBound defaultValue) {
            // Reads one row. A null row returns defaultValue, which may itself be null, without
            // applying the increment. The overflow checks cover the 0, +1 and -1 increments the
            // subclasses pass. For example, value 5 with +1 gives 6, while Long.MAX_VALUE with +1
            // gives null because nothing is greater.
            NullableUInt8Holder holder = valueIterator.nextUInt8();
            if (holder.isSet == 0) {
                return defaultValue;
            }
            long value = holder.value;
            if (value == Long.MAX_VALUE && incValue > 0) {
                return null;
            }
            if (value == Long.MIN_VALUE && incValue < 0) {
                return null;
            }
            value += incValue;
            return new ValueBound(value);
        }
    }

    /** Iterator over the bound values of a field, shifted by a fixed increment */
    static class BoundIterator extends FieldVectorIterator {
        // this sets the field inclusivity/exclusivity by incrementing or decrementing
        private final long increment;
        /**
         * Returned for null rows. When it is null, a null row yields no bound and next() returns
         * null.
         */
        private final ValueBound defaultBound;

        public BoundIterator(CollectionInput collectionInput, String field, int increment, ValueBound defaultBound) {
            super(collectionInput, field);
            this.increment = increment;
            this.defaultBound = defaultBound;
        }

        /**
         * One call consumes one row of the field's column.
         */
        public ValueBound nextBound() {
            return ValueBound.advance(values, increment, defaultBound);
        }

        @Override
        public Object next() {
            return nextBound();
        }
    }

    /**
     * A closed interval. UNBOUNDED spans every long, so the overlap test always passes when a
     * segment has no point values for the field.
     */
    public record RangeBounds(long min, long max) {
        static final RangeBounds UNBOUNDED = new RangeBounds(Long.MIN_VALUE, Long.MAX_VALUE);

        /**
         * Constructs a range bounds object given a segment context and a left segment field
         */
        public static RangeBounds ofContext(LeafReaderContext context, String leftField) throws IOException {
            // Null when the segment indexes no points for this field, which is why UNBOUNDED is
            // the fallback.
            final PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                // Both ends are read from dimension offset 0, giving the smallest and largest
                // indexed values of the single long dimension.
                long contextMin = LongPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                long contextMax = LongPoint.decodeDimension(pointValues.getMaxPackedValue(), 0);
                return new RangeBounds(contextMin, contextMax);
            }
            return UNBOUNDED;
        }

        /**
         * Constructs a range bounds object given a segment context and a left range field,
         * whose packed values hold the minimum followed by the maximum
         */
        public static RangeBounds ofContextRight(LeafReaderContext context, String leftField) throws IOException {
            final PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                long contextMin = LongPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                // Taking the minimum of the first dimension and the maximum of the second gives
                // one interval covering every range indexed in the segment.
                long contextMax = LongPoint.decodeDimension(pointValues.getMaxPackedValue(), 8);
                return new RangeBounds(contextMin, contextMax);
            }
            return UNBOUNDED;
        }

        /**
         * Returns true iff the specified bounds overlap with this bounds
         */
        public boolean overlaps(long lowerBound, long upperBound) {
            assert lowerBound <= upperBound;
            // Endpoints are inclusive, so touching intervals count. For example, bounds [1,5]
            // overlap (5,9) but not (6,9).
            return min <= upperBound && lowerBound <= max;
        }

        /** Overload for a decoded range element */
        public boolean overlaps(RangeFieldMapper.Range listElement) {
            // Casts the decoded range ends to Long, so it is meant for long-backed range types.
            return overlaps((Long) listElement.getFrom(), (Long) listElement.getTo());
        }
    }

    /**
     * Each row becomes an exact-match point query on the left field.
     */
    public static class EqualsCondition extends RangeJoinCondition implements QueryCondition {
        public EqualsCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                // Computed once when the iterator is created, which is per segment, and reused for
                // every row.
                final RangeBounds bounds = RangeBounds.ofContext(context, leftField);

                public Query nextQuery() {
                    final ValueBound lValue = ValueBound.advance(values, 0, null);
                    // A null row gives null because the default is null. For example, with segment
                    // bounds [10,20] a right value of 25 gives MatchNoDocsQuery, and 15 gives an
                    // exact query for 15.
                    if (lValue != null && bounds.overlaps(lValue.value, lValue.value)) {
                        return LongPoint.newExactQuery(leftField, lValue.value);
                    } else {
                        return new MatchNoDocsQuery();
                    }
                }

                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }
    }

    /**
     * Defines the join with a greater than condition on the left side. Optionally will build greater or equals.
     */
    public static class GreaterThanCondition extends RangeJoinCondition implements LowerBoundCondition<ValueBound> {

        /**
         * Upper end of every packed range this condition emits, so each range runs from the row's
         * bound to the largest long.
         */
        private static final byte[] ENCODED_MAX = LongPoint.pack(Long.MAX_VALUE).bytes;

        private final boolean exclusive;
        private final int exclusiveOffset;
        /**
         * With an open right end, null rows become Long.MIN_VALUE. Because the increment is
         * skipped for defaults, the range becomes [MIN, MAX] and matches every left value.
         * Otherwise a null row yields no query and no range.
         */
        private final ValueBound rightOpenValue;

        public GreaterThanCondition(String leftField, String rightField, boolean isExclusive, boolean rightOpenEnded) {
            super(leftField, rightField);
            this.exclusive = isExclusive;
            // The +1 turns a strict > into an inclusive lower bound.
            exclusiveOffset = exclusive ? 1 : 0;
            rightOpenValue = rightOpenEnded ? new ValueBound(Long.MIN_VALUE) : null;
        }

        @Override
        public int getPrecision() {
            return Long.BYTES;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Iterator<ValueBound> boundValues(CollectionInput collectionInput) {
            return new BoundIterator(collectionInput, rightField, exclusiveOffset, rightOpenValue);
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                final RangeBounds bounds = RangeBounds.ofContext(context, leftField);

                public Query nextQuery() {
                    final ValueBound lValue = ValueBound.advance(values, exclusiveOffset, rightOpenValue);
                    // For example, exclusive with right value 7 gives lValue 8 and the query [8,
                    // MAX]. With segment bounds [1,5] there is no overlap, so MatchNoDocsQuery is
                    // returned instead.
                    if (lValue != null && bounds.overlaps(lValue.value, Long.MAX_VALUE)) {
                        return LongPoint.newRangeQuery(leftField, lValue.value, Long.MAX_VALUE);
                    } else {
                        return new MatchNoDocsQuery();
                    }
                }

                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRange>> packedRanges(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                public List<PackedRange> nextRanges() {
                    // exclusivity increment is 1 if exclusive
                    final ValueBound boxedValue = ValueBound.advance(values, exclusiveOffset, rightOpenValue);
                    // Null arrives for a null row without an open end, or when the increment would
                    // overflow. The iterator then returns null for that row instead of a list.
                    if (boxedValue != null) {
                        return Collections.singletonList(new PackedRange(
                                LongPoint.pack(boxedValue.value()).bytes, ENCODED_MAX));
                    }
                    return null;
                }

                @Override
                public Object next() {
                    return nextRanges();
                }
            };
        }
    }

    /**
     * Mirror of GreaterThanCondition: ranges run from Long.MIN_VALUE up to the row's bound. An
     * exclusive condition subtracts 1, so right value 7 gives [MIN, 6]. An open right end maps
     * null rows to Long.MAX_VALUE, which makes the range cover every long.
     */
    public static class LessThanCondition extends RangeJoinCondition implements UpperBoundCondition<ValueBound> {
        private static final byte[] ENCODED_MIN = LongPoint.pack(Long.MIN_VALUE).bytes;
        private final boolean exclusive;
        private final int exclusiveOffset;
        private final ValueBound rightOpenValue;

        public LessThanCondition(String leftField, String rightField, boolean isExclusive, boolean rightOpenEnded) {
            super(leftField, rightField);
            this.exclusive = isExclusive;
            // The -1 turns a strict < into an inclusive upper bound.
            exclusiveOffset = exclusive ? -1 : 0;
            rightOpenValue = rightOpenEnded ? new ValueBound(Long.MAX_VALUE) : null;
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                final RangeBounds bounds = RangeBounds.ofContext(context, leftField);

                public Query nextQuery() {
                    final ValueBound lValue = ValueBound.advance(values, exclusiveOffset, rightOpenValue);
                    // Skips rows whose upper bound lies below the segment minimum. For example,
                    // with segment bounds [10,20] a bound of 6 gives MatchNoDocsQuery.
                    if (lValue != null && bounds.overlaps(Long.MIN_VALUE, lValue.value)) {
                        return LongPoint.newRangeQuery(leftField, Long.MIN_VALUE, lValue.value);
                    } else {
                        return new MatchNoDocsQuery();
                    }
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
        public Iterator<List<PackedRange>> packedRanges(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                public List<PackedRange> nextRanges() {
                    // exclusivity increment is -1 if exclusive
                    final ValueBound boxedValue = ValueBound.advance(values, exclusiveOffset, rightOpenValue);
                    // Null arrives for a null row without an open end, or on underflow below
                    // Long.MIN_VALUE. In both cases no range list is produced for that row.
                    if (boxedValue != null) {
                        return Collections.singletonList(new PackedRange(ENCODED_MIN,
                                LongPoint.pack(boxedValue.value()).bytes));
                    } else {
                        return null;
                    }
                }

                @Override
                public Object next() {
                    return nextRanges();
                }
            };
        }

        @Override
        public Iterator<ValueBound> boundValues(CollectionInput collectionInput) {
            return new BoundIterator(collectionInput, rightField, exclusiveOffset, rightOpenValue);
        }

        @Override
        public int getPrecision() {
            return Long.BYTES;
        }
    }


    /** Condition where the left value must fall within one of the ranges of the right range field. */
    public static class RangeFieldCondition extends RangeJoinCondition implements MultiRangeCondition {
        private final RangeType rangeType;

        public RangeFieldCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                // Belongs to this iterator alone and is overwritten on every row, so no decoded
                // bytes are shared between iterators.
                private final BytesRef bytesRef = new BytesRef(new byte[ENCODED_LENGTH]);
                final RangeBounds bounds = RangeBounds.ofContext(context, leftField);

                public Query nextQuery() {
                    List<RangeFieldMapper.Range> ranges = decodeRanges(values, bytesRef);
                    // A null row, or a row none of whose ranges meets the segment bounds, gives
                    // MatchNoDocsQuery. Otherwise every decoded range becomes a LongPoint range
                    // query on the left field, combined by RangeQueries.toQuery.
                    if (ranges == null || !RangeQueries.overlapsAny(ranges, (r) -> bounds.overlaps(r))) {
                        return new MatchNoDocsQuery();
                    }
                    return RangeQueries.toQuery(leftField, ranges,
                        (leftName, from, to) ->
                            LongPoint.newRangeQuery(leftField, (Long)from, (Long) to));
                }

                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRange>> packedRanges(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                private final BytesRef bytesRef = new BytesRef(new byte[ENCODED_LENGTH]);
                public List<PackedRange> nextRanges() {
                    final List<RangeFieldMapper.Range> ranges = decodeRanges(values, bytesRef);
                    if (ranges == null) {
                        return null;
                    } else {
                        // One PackedRange per decoded range, with both ends encoded as packed
                        // longs, so a row holding two ranges yields a two-element list.
                        List<PackedRange> clauses = new ArrayList<>(ranges.size());
                        for (RangeFieldMapper.Range range: ranges) {
                            BytesRef encodedMin = LongPoint.pack((Long) range.getFrom());
                            BytesRef encodedMax = LongPoint.pack((Long) range.getTo());
                            clauses.add(new PackedRange(encodedMin.bytes, encodedMax.bytes));
                        }
                        return clauses;
                    }
                }

                @Override
                public Object next() {
                    return nextRanges();
                }
            };
        }

        /**
         * Returns null for a null row. Otherwise it copies the row's bytes into the reused buffer
         * and decodes them. The checked IOException is rethrown unchecked, so it can escape an
         * iterator's next().
         */
        private List<RangeFieldMapper.Range> decodeRanges(ColumnVector.VectorValueIterator valueIterator, BytesRef bRefs) {
            final NullableVarBinaryHolder holder = valueIterator.nextBinary();
            if (holder.isSet == 0) {
                return null;
            }
            VarBinaryConverter.copyToBytesRef(holder, bRefs);
            try {
                return rangeType.decodeRanges(bRefs);
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public Iterator<?> boundValues(CollectionInput collectionInput) {
            // This condition supports only queries and packedRanges; asking it for single bound
            // values always throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getPrecision() {
            return Long.BYTES;
        }
    }

    /**
     * The left field holds ranges and each right row is a single long. The query matches left
     * ranges that contain that value, with both ends inclusive.
     */
    public static class ContainsCondition extends RangeJoinCondition implements RangeContainsCondition {
        private final RangeType rangeType;

        public ContainsCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                // Uses ofContextRight because the left field is a range field, whose points hold a
                // start followed by an end.
                RangeBounds bounds = RangeBounds.ofContextRight(context, leftField);

                public Query nextQuery() {
                    final NullableUInt8Holder holder = values.nextUInt8();
                    // For example, if the segment's ranges together span [0,100], a right value of
                    // 150 cannot be contained, so it yields MatchNoDocsQuery.
                    if (holder.isSet == 0 || !bounds.overlaps(holder.value, holder.value)) {
                        return new MatchNoDocsQuery();
                    }
                    return rangeType.containsQuery(leftField, holder.value, holder.value, true, true);
                }

                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }
    }

    /**
     * Each right row holds an encoded list of ranges. The query matches left ranges that intersect
     * any of them, with both ends inclusive.
     */
    public static class IntersectsCondition extends RangeJoinCondition implements RangeIntersectsCondition {
        private final RangeType rangeType;

        public IntersectsCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                RangeBounds bounds = RangeBounds.ofContextRight(context, leftField);
                private final BytesRef bytesRef = new BytesRef(new byte[ENCODED_LENGTH]);

                public Query nextQuery() {
                    final NullableVarBinaryHolder holder = values.nextBinary();
                    if (holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryConverter.copyToBytesRef(holder, bytesRef);
                    try {
                        final List<RangeFieldMapper.Range> decoded = rangeType.decodeRanges(bytesRef);
                        // A row is skipped when none of its decoded ranges reaches the interval
                        // spanned by the segment's indexed ranges.
                        if (!RangeQueries.overlapsAny(decoded, (r) -> bounds.overlaps(r))) {
                            return new MatchNoDocsQuery();
                        }
                        return RangeQueries.toQuery(leftField, decoded,
                            (leftName, from, to) ->
                                rangeType.intersectsQuery(leftField, from, to, true, true));
                    } catch (IOException e) {
                        // Decoding failures surface as an unchecked ElasticsearchException from
                        // next(), as in RangeFieldCondition.decodeRanges.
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
