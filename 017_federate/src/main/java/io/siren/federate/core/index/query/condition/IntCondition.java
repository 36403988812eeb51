/*
 * Integer conditions that read the cursor's current value and build Lucene IntPoint queries or
 * range-field queries on the left field. BoundedValue.applyIncrement shifts the value by 0, +1 or
 * -1 so that strict bounds become inclusive ones, and returns null for a null cell or when the
 * shift would overflow; callers turn null into a query matching nothing or into no clause. The
 * greater and less kinds also emit byte-range clauses by packing their bound with IntPoint.pack
 * and pairing it with the matching extreme. The range kinds decode the encoded range bytes with
 * RangeType and hand each range to RangeQueries.create.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.util.ByteArrayUtil;
import io.siren.federate.core.index.query.ByteRangeClause;

import java.io.IOException;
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

public abstract class IntCondition extends AbstractFieldPairCondition {

    /**
     * Wraps a bound that passed the null and overflow checks, so a null result always means no
     * usable bound.
     */
    record BoundedValue(int value) {
        public static BoundedValue applyIncrement(IntCondition it, int incValue) {
            NullableUInt8Holder holder = it.vectorCursor.getIntHolder();
            if (holder.isSet == 0) {
                return null;
            }
            // The holder carries a long; the cast keeps its low 32 bits.
            int value = (int) holder.value;
            // Stepping past an extreme would wrap: MAX_VALUE + 1 becomes MIN_VALUE, which would
            // turn "greater than MAX" into a range covering every int.
            if (value == Integer.MAX_VALUE && incValue > 0) {
                return null;
            }

            // Same guard downward: MIN_VALUE - 1 would wrap to MAX_VALUE.
            if (value == Integer.MIN_VALUE && incValue < 0) {
                return null;
            }

            value += incValue;
            return new BoundedValue(value);
        }
    }

    public IntCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public static class IntEqualCondition extends IntCondition implements ExactCondition {

        public IntEqualCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Query toQuery() {
            // With an increment of 0 no overflow check can fire, so null here only means a null
            // cell.
            BoundedValue value = BoundedValue.applyIncrement(this, 0);
            if (value == null) {
                return new MatchNoDocsQuery();
            }

            return IntPoint.newExactQuery(leftField, value.value);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IntGreaterCondition extends IntCondition implements GreaterThanCondition {

        private final boolean exclusive;
        /**
         * Static and shared, this packed maximum is the fixed upper end of every clause this kind
         * adds.
         */
        private static final byte[] maxBytes = IntPoint.pack(Integer.MAX_VALUE).bytes;
        private final int increment;

        public IntGreaterCondition(String leftField, String rightField, boolean exclusive) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // A strict bound becomes inclusive one step up: "greater than 5" becomes the inclusive
            // range 6 to MAX_VALUE.
            this.increment = exclusive ? 1 : 0;
        }

        @Override
        public Query toQuery() {
            BoundedValue boxedValue = computeBound();
            if (boxedValue == null) {
                return new MatchNoDocsQuery();
            }

            // IntPoint ranges are inclusive on both ends, which is why the exclusive case was
            // already shifted by one.
            return IntPoint.newRangeQuery(leftField, boxedValue.value, Integer.MAX_VALUE);
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        public BoundedValue computeBound() {
            return BoundedValue.applyIncrement(this, increment);
        }

        @Override
        public int bytesPerValue() {
            // Matches the 4-byte width produced by IntPoint.pack for the clause bounds.
            return Integer.BYTES;
        }

        @Override
        public void addClauses(List clauses) {
            BoundedValue boxedValue = computeBound();
            // A null or overflowing value adds no clause at all rather than an empty one.
            if (boxedValue != null) {
                clauses.add(new ByteRangeClause(IntPoint.pack(boxedValue.value()).bytes, maxBytes));
            }
        }

        @Override
        public Object next() {
            return toQuery();
        }

        @Override
        public Object computeBoundObject() {
            return computeBound();
        }
    }

    public static class IntLessCondition extends IntCondition implements LessThanCondition {

        private final boolean exclusive;
        private static final byte[] minBytes = IntPoint.pack(Integer.MIN_VALUE).bytes;
        private final int increment;

        public IntLessCondition(String leftField, String rightField, boolean exclusive) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // The mirror of the greater case: "less than 5" becomes the inclusive range MIN_VALUE
            // to 4, and "less than MIN_VALUE" yields null.
            this.increment = exclusive ? -1 : 0;
        }

        @Override
        public Query toQuery() {
            BoundedValue boxedValue = computeBound();
            if (boxedValue == null) {
                return new MatchNoDocsQuery();
            }

            return IntPoint.newRangeQuery(leftField, Integer.MIN_VALUE, boxedValue.value);
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        public BoundedValue computeBound() {
            return BoundedValue.applyIncrement(this, increment);
        }

        @Override
        public int bytesPerValue() {
            return Integer.BYTES;
        }

        @Override
        public void addClauses(List clauses) {
            BoundedValue boxedValue = computeBound();
            if (boxedValue != null) {
                // The shared packed minimum is the fixed lower end; only the upper end varies per
                // value.
                clauses.add(new ByteRangeClause(minBytes, IntPoint.pack(boxedValue.value()).bytes));
            }
        }

        @Override
        public Object next() {
            return toQuery();
        }

        @Override
        public Object computeBoundObject() {
            return computeBound();
        }
    }


    public static class IntRangeIntersectCondition extends IntCondition implements IntersectCondition {


        private final RangeType rangeType;
        /**
         * The 11-byte array is only a starting capacity; ensureCapacity replaces it when a value
         * is longer.
         */
        private final BytesRef buffer = new BytesRef(new byte[11]);

        public IntRangeIntersectCondition(RangeType type, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = type;
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            // Same slice copy as loadBuffer in the bytes conditions: end minus start bytes placed
            // at position 0.
            int size = holder.end - holder.start;
            buffer.bytes = ByteArrayUtil.ensureCapacity(buffer.bytes, size);
            buffer.length = size;
            holder.buffer.getBytes(holder.start, buffer.bytes, 0, size);
            try {
                // The column value is a serialized list of ranges, so one cell can yield several
                // ranges combined by RangeQueries.create.
                List<RangeFieldMapper.Range> decoded = rangeType.decodeRanges(buffer);
                // Each decoded range becomes an intersects query on the left range field with
                // inclusive ends; the converter narrows the decoded Long bounds with
                // Math.toIntExact, which throws ArithmeticException for values outside the int
                // range.
                return RangeQueries.create(leftField, decoded, (field, from, to) -> rangeType.intersectsQuery(leftField, from, to, true, true),
                        value -> Math.toIntExact((Long) value));
            } catch (IOException e) {
                // Wrapped in an unchecked exception so toQuery keeps a signature without checked
                // exceptions.
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IntRangeWithinCondition extends IntCondition implements WithinCondition {

        private final BytesRef buffer = new BytesRef(new byte[11]);

        private final RangeType rangeType;

        public IntRangeWithinCondition(RangeType type, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = type;
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            int size = holder.end - holder.start;
            buffer.bytes = ByteArrayUtil.ensureCapacity(buffer.bytes, size);
            buffer.length = size;
            holder.buffer.getBytes(holder.start, buffer.bytes, 0, size);
            try {
                List<RangeFieldMapper.Range> decoded = rangeType.decodeRanges(buffer);
                // Here the left field is an int point field, so a document matches when its single
                // value lies inside a decoded range, both ends inclusive.
                return RangeQueries.create(leftField, decoded, (field, from, to) -> IntPoint.newRangeQuery(leftField, from, to),
                        value -> Math.toIntExact((Long) value));
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IntRangeContainsCondition extends IntCondition implements ContainsCondition {

        private final RangeType rangeType;

        public IntRangeContainsCondition(RangeType type, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = type;
        }

        @Override
        public Query toQuery() {
            // Unlike the two range kinds above, the right column holds a plain int here, read from
            // the int holder.
            NullableUInt8Holder holder = vectorCursor.getIntHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            // Using the same value for both ends with inclusive flags asks for range-field
            // documents whose range contains that single point.
            return rangeType.containsQuery(leftField, (int) holder.value, (int) holder.value, true, true);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }
}
