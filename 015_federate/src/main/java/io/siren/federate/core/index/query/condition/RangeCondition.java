/*
 * Builds per-segment Lucene queries, and packed range clauses, that join integer and range-typed
 * left fields against values streamed from a right-field column vector. Each condition wraps the
 * column in a FieldVectorIterator whose next() reads one row and turns it into a query, a clause
 * list or a bound. Int bounds are read through BoundValue.fromHolder, which applies the exclusive
 * offset and the open-bound default. IntRange is built from the segment's packed point minimum and
 * maximum, and lets a row whose bounds cannot overlap that span short-circuit to a match-nothing
 * query. Rows with no value, and bounds whose offset would overflow, produce a match-nothing query
 * or a null clause list.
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

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

public abstract class RangeCondition extends Condition {

    /**
     * Fixed capacity of the scratch buffers that each range iterator reuses when copying a row's
     * binary encoding before decoding it.
     */
    private final static int ENCODED_LENGTH = 11;

    /**
     * An int bound read from the right column after the exclusive-bound offset has been applied;
     * callers use null instead of an instance when no bound can exist.
     */
    public record BoundValue(int value) {

        /**
         * Consumes exactly one row from the iterator, so each call advances the column even when
         * the default is returned. An unset row yields defaultValue, which may itself be null.
         * Otherwise the value is narrowed to int and shifted by incValue; for example a stored 5
         * with incValue 1 becomes 6, turning an exclusive lower bound of 5 into an inclusive one
         * of 6.
         */
        public static BoundValue fromHolder(ColumnVector.VectorValueIterator iterator, int incValue, BoundValue defaultValue) {
            var holder = iterator.nextUInt8Holder();
            if (holder.isSet == 0) {
                return defaultValue;
            }

            var value = (int) holder.value;
            // Callers treat the null returned here as a row that can match nothing; for example an
            // exclusive lower bound of Integer.MAX_VALUE has no larger int.
            if (value == Integer.MAX_VALUE && incValue > 0) {
                return null; // incrementing would overflow
            }
            else if (value == Integer.MIN_VALUE && incValue < 0) {
                return null; // decrementing would overflow
            }

            value += incValue;
            return new BoundValue(value);
        }
    }

    /**
     * Streams BoundValue objects from the right field for boundValues(), using the same offset and
     * default as the owning condition's queries and clauses so all three views of a row agree.
     */
    static class BoundValueIterator extends FieldVectorIterator {

        private final int increment;
        private final BoundValue defaultValue;

        public BoundValueIterator(CollectionInput collectionInput,
                                  String field,
                                  int incValue,
                                  BoundValue defaultValue) {
            super(collectionInput, field);
            this.increment = incValue;
            this.defaultValue = defaultValue;
        }

        public BoundValue nextValue() {
            return BoundValue.fromHolder(this.values, this.increment, defaultValue);
        }

        @Override
        public Object next() {
            return nextValue();
        }
    }

    public RangeCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    /**
     * Closed int interval [min, max], used mainly as the span of values indexed in a segment so
     * that rows which cannot reach it are pruned.
     */
    public record IntRange(int min, int max) {

        /**
         * Covers every int, so a segment with no point data never prunes a row.
         */
        @SuppressWarnings("java:S3008")
        final static IntRange UNBOUNDED = new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

        /**
         * Reads the int at byte offset 0 of the segment's minimum and maximum packed points. When
         * the field has no points in this segment, UNBOUNDED is returned, overlaps is then always
         * true, and the real query decides.
         */
        public static IntRange fromPointValues(LeafReaderContext context, String leftField) throws IOException {
            var pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                int contextMin = IntPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                int contextMax = IntPoint.decodeDimension(pointValues.getMaxPackedValue(), 0);
                return new IntRange(contextMin, contextMax);
            }
            else {
                return UNBOUNDED;
            }
        }

        /**
         * Two closed intervals intersect when each starts no later than the other ends. With a
         * segment of [10, 20], a lower bound of 21 gives [21, MAX]: 10 <= MAX holds but 21 <= 20
         * fails, so the row is pruned. The assert requires an ordered pair.
         */
        public boolean overlaps(int lowerBound, int upperBound) {
            assert lowerBound <= upperBound;
            return min <= upperBound && lowerBound <= max;
        }

        /**
         * Expects the decoded range ends to be boxed Long, otherwise the cast throws
         * ClassCastException; intValue keeps only the low 32 bits of each end.
         */
        public boolean overlapsRange(RangeFieldMapper.Range listElement) {
            return overlaps(((Long) listElement.getFrom()).intValue(), ((Long) listElement.getTo()).intValue());
        }

        /**
         * Like fromPointValues, but the maximum comes from the int at byte offset 4 of the maximum
         * packed value rather than offset 0, for fields whose packed points hold two ints.
         */
        public static IntRange fromPointValuesOffset4(LeafReaderContext context, String leftField) throws IOException {
            var pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                int contextMin = IntPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
                // the max is read from the second packed int
                int contextMax = IntPoint.decodeDimension(pointValues.getMaxPackedValue(), 4);
                return new IntRange(contextMin, contextMax);
            }
            else {
                return UNBOUNDED;
            }
        }
    }

    /**
     * Matches left documents whose int point equals the right row's value.
     */
    public static class ExactIntCondition extends RangeCondition implements QueryCondition {

        public ExactIntCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                final IntRange intRange = IntRange.fromPointValues(context, leftField);

                public Query nextQuery() {
                    // Zero offset and a null default mean an unset row yields null and therefore a
                    // match-nothing query; a set value is tested as the one-point interval [v, v].
                    var value = BoundValue.fromHolder(this.values, 0, null);
                    if (value != null && intRange.overlaps(value.value, value.value)) {
                        return IntPoint.newExactQuery(leftField, value.value);
                    }
                    else {
                        return new MatchNoDocsQuery();
                    }
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }
    }

    /**
     * Left value >= right row value, or > when exclusive, expressed as an inclusive range that
     * ends at Integer.MAX_VALUE.
     */
    public static class IntLowerBoundCondition extends RangeCondition implements LowerBoundCondition<BoundValue> {

        private final boolean exclusive;
        /**
         * Packed upper end shared by every clause, since a lower bound leaves the top of the range
         * open.
         */
        private final static byte[] MAX_PACKED = IntPoint.pack(Integer.MAX_VALUE).bytes;
        private final int offset;
        private final BoundValue openBound;

        public IntLowerBoundCondition(String leftField,
                                      String rightField,
                                      boolean exclusive,
                                      boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Exclusive lower bound x becomes inclusive x + 1, so every query and clause can use
            // inclusive ranges.
            this.offset = exclusive ? 1 : 0;
            // With an open right bound an unset row becomes Integer.MIN_VALUE, giving [MIN, MAX]
            // and matching every left value; without it an unset row matches nothing.
            this.openBound = rightOpenBound ? new BoundValue(Integer.MIN_VALUE) : null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                // Computed once per segment when the iterator is created and reused for every row
                // it reads.
                final IntRange intRange = IntRange.fromPointValues(context, leftField);

                public Query nextQuery() {
                    var boxedValue = BoundValue.fromHolder(this.values, offset, openBound);
                    if (boxedValue != null && intRange.overlaps(boxedValue.value, Integer.MAX_VALUE)) {
                        return IntPoint.newRangeQuery(leftField,
                                boxedValue.value,
                                Integer.MAX_VALUE);
                    }
                    else {
                        return new MatchNoDocsQuery();
                    }
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRange>> clauses(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                @SuppressWarnings("DataFlowIssue")
                public List<PackedRange> nextClauses() {
                    // Returns null for a row that cannot match, so consumers must handle a null
                    // list as well as a singleton.
                    var boxedValue = BoundValue.fromHolder(this.values, offset, openBound);
                    if (boxedValue != null) {
                        //noinspection DataFlowIssue
                        return Collections.singletonList(new PackedRange(IntPoint.pack(boxedValue.value()).bytes, MAX_PACKED));
                    }
                    else {
                        return null;
                    }
                }

                @Override
                public Object next() {
                    return nextClauses();
                }
            };
        }

        @Override
        public Iterator<BoundValue> boundValues(CollectionInput collectionInput) {
            return new BoundValueIterator(collectionInput, rightField, offset, openBound);
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public int bytesPerValue() {
            // Each bound is one int, matching the four bytes IntPoint.pack produces for each
            // clause end.
            return Integer.BYTES;
        }
    }

    /**
     * Mirror of the lower-bound condition: left value <= right row value, or < when exclusive, as
     * an inclusive range starting at Integer.MIN_VALUE.
     */
    public static class IntUpperBoundCondition extends RangeCondition implements UpperBoundCondition<BoundValue> {

        private final boolean exclusive;
        private final static byte[] MIN_PACKED = IntPoint.pack(Integer.MIN_VALUE).bytes;
        private final int offset;
        private final BoundValue openBound;

        public IntUpperBoundCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Exclusive upper bound x becomes inclusive x - 1; for example < 5 is searched as
            // [MIN, 4].
            this.offset = exclusive ? -1 : 0;
            // An open right bound turns an unset row into Integer.MAX_VALUE, so the range spans
            // every int.
            this.openBound = rightOpenBound ? new BoundValue(Integer.MAX_VALUE) : null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                final IntRange intRange = IntRange.fromPointValues(context, leftField);

                public Query nextQuery() {
                    var boxedValue = BoundValue.fromHolder(this.values, offset, openBound);
                    if (boxedValue != null && intRange.overlaps(Integer.MIN_VALUE, boxedValue.value)) {
                        return IntPoint.newRangeQuery(leftField,
                                Integer.MIN_VALUE,
                                boxedValue.value);
                    }
                    else {
                        return new MatchNoDocsQuery();
                    }
                }

                @SuppressWarnings("java:S1452")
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
        public int bytesPerValue() {
            return Integer.BYTES;
        }

        @Override
        public Iterator<List<PackedRange>> clauses(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                @SuppressWarnings("DataFlowIssue")
                public List<PackedRange> nextClauses() {
                    // As in the lower-bound clauses, null marks a row with no usable bound;
                    // otherwise the single clause runs from the shared packed minimum to the
                    // packed bound.
                    var boxedValue = BoundValue.fromHolder(this.values, offset, openBound);
                    if (boxedValue != null) {
                        //noinspection DataFlowIssue
                        return Collections.singletonList(new PackedRange(MIN_PACKED, IntPoint.pack(boxedValue.value()).bytes));
                    }
                    else {
                        return null;
                    }
                }

                @Override
                public Object next() {
                    return nextClauses();
                }
            };
        }

        @Override
        public Iterator<BoundValue> boundValues(CollectionInput collectionInput) {
            return new BoundValueIterator(collectionInput, rightField, offset, openBound);
        }
    }

    /**
     * Matches left range-field documents whose stored range intersects any of the ranges encoded
     * in the right row.
     */
    public static class IntersectsRangeCondition extends RangeCondition implements RangeIntersectsCondition {

        private final RangeType rangeType;

        public IntersectsRangeCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                // Scratch buffer held by this iterator and overwritten for each row; separate
                // iterators each get their own.
                private final BytesRef encoded = new BytesRef(new byte[ENCODED_LENGTH]);
                // Pruning uses the segment's lowest first packed int and highest second packed
                // int, as read by fromPointValuesOffset4.
                final IntRange intRange = IntRange.fromPointValuesOffset4(context, leftField);

                public Query nextQuery() {
                    var holder = values.nextVarBinaryHolder();
                    if (holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }

                    VarBinaryConverter.copyToBytesRef(holder, encoded);
                    try {
                        var decoded = rangeType.decodeRanges(encoded);
                        // If no decoded range overlaps the segment's span, the row is answered
                        // without building any range query.
                        if (RangeQueries.noneMatch(decoded, intRange::overlapsRange)) {
                            return new MatchNoDocsQuery();
                        }
                        // Each decoded range feeds an inclusive intersects query; the converter
                        // passed uses Math.toIntExact, which throws ArithmeticException for a Long
                        // outside int range instead of truncating it.
                        return RangeQueries.toQuery(leftField,
                                decoded,
                                (field, from, to) -> rangeType.intersectsQuery(leftField, from, to, true, true),
                                value -> Math.toIntExact((Long) value));
                    }
                    catch (IOException e) {
                        // IOException from decoding is rethrown unchecked because Iterator.next
                        // cannot declare it.
                        throw new ElasticsearchException(e);
                    }
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }
    }

    /**
     * Matches left int points that fall inside any of the ranges encoded in the right row, and
     * also exposes those ranges as packed clauses.
     */
    public static class RangeListCondition extends RangeCondition implements MultiRangeCondition {

        private final RangeType rangeType;

        public RangeListCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef encoded = new BytesRef(new byte[ENCODED_LENGTH]);
                final IntRange intRange = IntRange.fromPointValues(context, leftField);

                public Query nextQuery() {
                    // readRanges both fills encoded with the row's bytes and reports an unset row
                    // as null; the ranges for the query are then decoded again from encoded.
                    var decoded = readRanges(values, encoded);

                    if (decoded == null) {
                        return new MatchNoDocsQuery();
                    }

                    try {
                        var decodedRanges = rangeType.decodeRanges(encoded);
                        if (RangeQueries.noneMatch(decodedRanges, intRange::overlapsRange)) {
                            return new MatchNoDocsQuery();
                        }
                        else {
                            // Each range becomes an IntPoint range query on the left field, with
                            // its Long ends narrowed through Math.toIntExact.
                            return RangeQueries.toQuery(leftField,
                                    decodedRanges,
                                    (field, from, to) -> IntPoint.newRangeQuery(leftField, from, to),
                                    value -> Math.toIntExact((Long) value));
                        }
                    }
                    catch (IOException e) {
                        throw new ElasticsearchException(e);
                    }
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRange>> clauses(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {
                private final BytesRef encoded = new BytesRef(new byte[ENCODED_LENGTH]);

                // Each decoded range maps to one PackedRange, so the list has as many entries as
                // the row has ranges; ends are narrowed with intValue, keeping the low 32 bits of
                // each Long.
                public List<PackedRange> nextClauses() {
                    var decoded = readRanges(values, encoded);
                    if (decoded == null) {
                        return null;
                    }

                    var clauses = new ArrayList<PackedRange>(decoded.size());
                    for (var elt : decoded) {
                        clauses.add(new PackedRange(
                                IntPoint.pack(((Long) elt.getFrom()).intValue()).bytes,
                                IntPoint.pack(((Long) elt.getTo()).intValue()).bytes
                        ));
                    }

                    return clauses;
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextClauses();
                }
            };
        }

        /**
         * Shared by queries and clauses: consumes one row, returns null when it is unset, and
         * otherwise copies its bytes into the caller's buffer and decodes them with the configured
         * range type, wrapping any IOException.
         */
        private List<RangeFieldMapper.Range> readRanges(ColumnVector.VectorValueIterator iterator, BytesRef encoded) {
            var holder = iterator.nextVarBinaryHolder();
            if (holder.isSet == 0) {
                return null;
            }

            VarBinaryConverter.copyToBytesRef(holder, encoded);
            List<RangeFieldMapper.Range> decoded;
            try {
                decoded = rangeType.decodeRanges(encoded);
            }
            catch (IOException e) {
                throw new ElasticsearchException(e);
            }
            return decoded;
        }

        @Override
        public Iterator<?> boundValues(CollectionInput collectionInput) {
            // Rows here hold lists of ranges rather than a single bound, so bound-value streaming
            // is not offered and every call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int bytesPerValue() {
            return Integer.BYTES;
        }
    }

    /**
     * Matches left range-field documents whose stored range contains the right row's single int
     * value.
     */
    public static class ContainsRangeCondition extends RangeCondition implements RangeContainsCondition {

        private final RangeType rangeType;

        public ContainsRangeCondition(RangeType rangeType, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = rangeType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<Query> queries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {

            // Computed once per segment before the iterator exists; the captured span is shared by
            // every row.
            var intContext = IntRange.fromPointValuesOffset4(context, leftField);

            return new FieldVectorIterator(collectionInput, rightField) {
                public Query nextQuery() {
                    var holder = values.nextUInt8Holder();
                    // An unset row, or a value outside the segment's span, yields a match-nothing
                    // query; the holder value is cast to int at each use.
                    if (holder.isSet == 0 ||
                            !intContext.overlaps((int) holder.value, (int) holder.value)) {
                        return new MatchNoDocsQuery();
                    }
                    // The value is passed as both ends of an inclusive range, so containsQuery
                    // asks for stored ranges covering that one point.
                    return rangeType.containsQuery(leftField, (int) holder.value, (int) holder.value, true, true);
                }

                @SuppressWarnings("java:S1452")
                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }
    }
}
