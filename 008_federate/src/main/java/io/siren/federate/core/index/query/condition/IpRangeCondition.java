/*
 * Turns batches of IP values from the left side of a join into Lucene queries, or into packed
 * 16-byte range clauses, against the right field. Single addresses are read through
 * IpValueIterator, and per-row lists of ranges through rangeDecoder at the bottom. On the query
 * path each value is first checked against an IpPointBounds built from the current segment, and
 * MatchNoDocsQuery is emitted when it cannot overlap. Strict comparisons become inclusive ones by
 * stepping the address one up or down before the query or clause is built.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRangeClause;
import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.ByteArrayStreamInput;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeFieldMapper.Range;
import org.elasticsearch.index.mapper.RangeType;

/**
 * Join conditions on IP address fields. Addresses are handled in their 16-byte IPv6 encoding.
 */
public abstract class IpRangeCondition extends BaseJoinCondition {

    /**
     * Passed unchanged to RangeConditions.rangeIterator by each range-list based condition in this
     * file.
     */
    private static final int rangeFieldId = 33;
    /**
     * Lowest and highest encodable addresses, 16 bytes each. They serve as the open ends of
     * one-sided ranges and as the overflow limits checked by increment and decrement; clause
     * iterators clone them rather than handing the shared arrays to a PackedRangeClause.
     */
    private static final byte[] minAddress = InetAddressPoint.MIN_VALUE.getAddress();
    private static final byte[] maxAddress = InetAddressPoint.MAX_VALUE.getAddress();
    /**
     * Operand for the 16-byte unsigned addition and subtraction in increment and decrement.
     */
    private static final byte[] one = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 1
    };

    /**
     * Adds one to the 16-byte unsigned address in place and returns the same array. At the maximum
     * address it returns null instead of wrapping, which IpValueIterator turns into a null value,
     * so a strict greater-than on the top address produces no clause and a MatchNoDocsQuery.
     * Example: ::5 becomes ::6.
     */
    private static byte[] increment(byte[] value) {
        assert value.length == 16 : "Addresses must be in IPv6 format";
        if (!Arrays.equals(maxAddress, value)) {
            NumericUtils.add(16, 0, value, one, value);
            return value;
        } else {
            return null;
        }
    }

    /**
     * Mirror of increment: subtracts one in place and returns null at the minimum address, so a
     * strict less-than on the lowest address yields an empty clause list and MatchNoDocsQuery.
     */
    private static byte[] decrement(byte[] value) {
        assert value.length == 16 : "Addresses must be in IPv6 format";
        if (!Arrays.equals(minAddress, value)) {
            NumericUtils.subtract(16, 0, value, one, value);
            return value;
        } else {
            return null;
        }
    }

    /**
     * Reads 16-byte addresses from the left field of a batch into one reused buffer and runs each
     * through a bounds function before returning it. The returned array is the buffer itself and
     * is overwritten by the next call, so callers clone or decode it before advancing.
     */
    static class IpValueIterator extends VectorValueIterator<byte[]> {
        private final Function<byte[], byte[]> boundsFunction;
        private final byte[] buffer;
        /**
         * Value substituted for missing entries, or null to report them as null. It is copied in
         * as is and never goes through the bounds function, so exclusivity does not shift it.
         */
        private final byte[] defaultValue;

        public IpValueIterator(Batch inputBatch, String fieldName,
                Function<byte[], byte[]> boundsHandlingFunction, byte[] defaultValue) {
            super(inputBatch, fieldName);
            this.boundsFunction = boundsHandlingFunction;
            this.buffer = new byte[16];
            this.defaultValue = defaultValue;
        }

        /**
         * Yields null for a missing entry without a default, or when the bounds function signals
         * overflow; otherwise the buffer holding the possibly adjusted address.
         */
        public byte[] nextAddress() {
            assert buffer.length == 16 : "16-bytes are needed to encode addresses as IPv6";
            NullableVarBinaryHolder nextBinary = holders.nextHolder();
            // An isSet of 0 marks a null slot in the Arrow vector.
            if (nextBinary.isSet == 0) {
                if (defaultValue == null) {
                    return null;
                } else {
                    System.arraycopy(defaultValue, 0, buffer, 0, 16);
                    return buffer;
                }
            }
            assert nextBinary.end - nextBinary.start == 16: "Addresses must be in IPv6 format";
            // The bounds function then mutates the buffer in place, so its return value is only
            // used as the overflow signal.
            nextBinary.buffer.getBytes(nextBinary.start, buffer, 0, 16);
            return boundsFunction.apply(buffer) == null ? null : buffer;
        }

        @Override
        public byte[] next() {
            return nextAddress();
        }
    }

    public IpRangeCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    /**
     * Closed interval of encoded addresses spanned by the right field's points in one segment,
     * used to skip input values that cannot match there.
     */
    public record IpPointBounds(byte[] lower, byte[] upper) {
        /**
         * Used when the segment has no points for the field, so every value is treated as possibly
         * matching.
         */
        static final IpPointBounds UNBOUNDED = new IpPointBounds(minAddress, maxAddress);
        /**
         * Takes the segment's minimum and maximum packed values directly, which fits a
         * single-address field whose packed values are one 16-byte address each. Callers pass the
         * right field despite the parameter name.
         */
        public static IpPointBounds fromContext(LeafReaderContext context, String leftField) throws IOException {
            PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                byte[] contextMin = pointValues.getMinPackedValue();
                byte[] contextMax = pointValues.getMaxPackedValue();
                return new IpPointBounds(contextMin, contextMax);
            } else {
                return UNBOUNDED;
            }
        }

        /**
         * For IP range fields, whose packed values hold a 16-byte lower address followed by a
         * 16-byte upper one. The lower bound is the first half of the minimum packed value and the
         * upper bound the second half of the maximum, giving the widest span any stored range
         * reaches.
         */
        public static IpPointBounds fromContextSplit(LeafReaderContext context, String leftField) throws IOException {
            PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                byte[] contextMin = Arrays.copyOfRange(pointValues.getMinPackedValue(), 0, 16);
                byte[] contextMax = Arrays.copyOfRange(pointValues.getMaxPackedValue(), 16, pointValues.getMaxPackedValue().length);
                return new IpPointBounds(contextMin, contextMax);
            } else {
                return UNBOUNDED;
            }
        }

        /**
         * Closed-interval overlap under unsigned byte order, which is the sort order of encoded
         * addresses. Example: with bounds [::10, ::20], input [::5, ::5] fails because ::10 <= ::5
         * is false, while input [::15, max] passes both tests.
         */
        public boolean overlaps(byte[] encodedLowerBound, byte[] encodedUpperBound) {
            assert Arrays.compareUnsigned(encodedLowerBound, encodedUpperBound) <= 0;
            return Arrays.compareUnsigned(lower, encodedUpperBound) <= 0 && Arrays.compareUnsigned(encodedLowerBound, upper) <= 0;
        }

        /**
         * InetAddressPoint.encode maps IPv4 ends to their 16-byte IPv6 form, so both kinds compare
         * against the same bounds.
         */
        public boolean overlapsRange(RangeFieldMapper.Range listElement) {
            return overlaps(InetAddressPoint.encode((InetAddress) listElement.getFrom()), InetAddressPoint.encode((InetAddress) listElement.getTo()));
        }

        public byte[] getLower() {
            return lower;
        }

        public byte[] getUpper() {
            return upper;
        }
    }

    public static class IpExactCondition extends IpRangeCondition implements EqualityCondition {

        public IpExactCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator <Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            // Produces exactly one query per input value: an exact point query when the address
            // lies inside the segment bounds, otherwise MatchNoDocsQuery.
            return new Iterator<Query>() {
                // Identity function and no default, so missing left values stay null and map to
                // MatchNoDocsQuery.
                private final IpValueIterator valueIterator = new IpValueIterator(inputBatch, leftField, Function.identity(), null);
                private final IpPointBounds bounds = IpPointBounds.fromContext(context, rightField);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public Query next() {
                    byte[] next = valueIterator.nextAddress();
                    return next != null && bounds.overlaps(next, next)
                        ? InetAddressPoint.newExactQuery(rightField, InetAddressPoint.decode(next))
                        : new MatchNoDocsQuery();
                }
            };
        }

    }

    public static class IpGreaterCondition extends IpRangeCondition implements GreaterThanCondition<byte[]> {

        private final boolean exclusive;

        private final Function<byte[], byte[]> boundsFunction;
        private final byte[] defaultBound;

        /**
         * exclusive selects increment, turning value > x into value >= x+1. rightOpenBound makes
         * missing left values act as the minimum address, so they produce the full range [min,
         * max] instead of nothing.
         */
        public IpGreaterCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            this.boundsFunction = exclusive ? IpRangeCondition::increment : Function.identity();
            this.defaultBound = rightOpenBound ? minAddress : null;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch inputBatch) {
            return new Iterator<List<PackedRangeClause>>() {

                private final VectorValueIterator<byte[]> valueIterator = createValueIterator(inputBatch);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    // Null means a missing value or a strict bound on the maximum address, and
                    // both give an empty clause list. Example: strict, input ::5 gives the clause
                    // [::6, max]. The buffer is cloned because the iterator reuses it.
                    byte[] next = valueIterator.next();
                    return next != null
                        ? Collections.singletonList(new PackedRangeClause(next.clone(), maxAddress.clone()))
                        : Collections.emptyList();
                }
            };
        }

        public VectorValueIterator<byte[]> createValueIterator(Batch inputBatch) {
            return new IpValueIterator(inputBatch, leftField, boundsFunction, defaultBound);
        }

        @Override
        public int getByteWidth() {
            return 16;
        }

        @Override
        public Iterator <Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            return  new Iterator<Query>() {
                private final VectorValueIterator<byte[]> valueIterator = createValueIterator(inputBatch);
                private final IpPointBounds bounds = IpPointBounds.fromContext(context, rightField);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public Query next() {
                    byte[] next =  valueIterator.next();
                    // Since every address is at most the maximum, this test reduces to next being
                    // no higher than the segment's upper bound.
                    return next != null && bounds.overlaps(next, maxAddress)
                        ? InetAddressPoint.newRangeQuery(rightField, InetAddressPoint.decode(next), InetAddressPoint.MAX_VALUE)
                        : new MatchNoDocsQuery();
                }

            };
        }

        @Override
        public VectorValueIterator<byte[]> valueIterator(Batch inputBatch) {
            return createValueIterator(inputBatch);
        }
    }

    public static class IpLessCondition extends IpRangeCondition implements LessThanCondition<byte[]> {

        private final boolean exclusive;

        private final Function<byte[], byte[]> boundsFunction;
        private final byte[] defaultBound;

        /**
         * Same scheme as IpGreaterCondition, reversed: decrement for strict comparisons, and the
         * maximum address as the default, which turns a missing value into the range [min, max].
         */
        public IpLessCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            this.boundsFunction = exclusive ? IpRangeCondition::decrement : Function.identity();
            this.defaultBound = rightOpenBound ? maxAddress : null;
        }

        @Override
        public Iterator <Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            return new Iterator<Query>() {
                private final VectorValueIterator<byte[]> valueIterator = createValueIterator(inputBatch);
                private final IpPointBounds bounds = IpPointBounds.fromContext(context, rightField);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public Query next() {
                    byte[] next = valueIterator.next();
                    // Reduces to the segment's lower bound being no higher than next; the query
                    // then covers [min, next].
                    return next != null && bounds.overlaps(minAddress, next)
                        ? InetAddressPoint.newRangeQuery(rightField, InetAddressPoint.MIN_VALUE, InetAddressPoint.decode(next))
                        : new MatchNoDocsQuery();
                }
            };
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public int getByteWidth() {
            return 16;
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch inputBatch) {
            return new Iterator<List<PackedRangeClause>>() {

                private final VectorValueIterator<byte[]> valueIterator = createValueIterator(inputBatch);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    // Example: strict, input ::5 gives the clause [min, ::4]; decrement past the
                    // minimum gives null and an empty list.
                    byte[] next = valueIterator.next();
                    return next != null
                        ? Collections.singletonList(new PackedRangeClause(minAddress.clone(), next.clone()))
                        : Collections.emptyList();
                }
            };
        }

        public VectorValueIterator<byte[]> createValueIterator(Batch inputBatch) {
            return new IpValueIterator(inputBatch, leftField, boundsFunction, defaultBound);
        }

        @Override
        public VectorValueIterator<byte[]> valueIterator(Batch inputBatch) {
            return createValueIterator(inputBatch);
        }
    }

    public static class IpRangeListCondition extends IpRangeCondition implements RangeListCondition {

        public IpRangeListCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            return new Iterator<Query>() {
                // Each input row decodes to a list of inclusive ranges via rangeDecoder.
                private final VectorValueIterator<List<Range>> rangeIterator = RangeConditions.rangeIterator(inputBatch, leftField, rangeDecoder, rangeFieldId);
                private final IpPointBounds bounds = IpPointBounds.fromContext(context, rightField);

                @Override
                public boolean hasNext() {
                    return rangeIterator.hasNext();
                }

                @Override
                public Query next() {
                    List<Range> ranges =  rangeIterator.next();
                    // toQuery receives the segment overlap test as a filter, plus a factory that
                    // builds an inclusive point range query on the right field for a range.
                    return RangeConditions.toQuery(rightField, ranges, bounds::overlapsRange,
                        (String field, InetAddress from, InetAddress to) ->
                                InetAddressPoint.newRangeQuery(rightField, from, to));
                }
            };
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch inputBatch) {
            return new Iterator<List<PackedRangeClause>>() {

                private final VectorValueIterator<List<Range>> rangeIterator = RangeConditions.rangeIterator(inputBatch, leftField, rangeDecoder, rangeFieldId);

                @Override
                public boolean hasNext() {
                    return rangeIterator.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    // Each decoded range becomes one clause of 16-byte encoded ends; an empty
                    // decoded list gives an empty clause list.
                    List<Range> ranges = rangeIterator.next();
                    List<PackedRangeClause> clauses = new ArrayList<>(ranges.size());
                    for (RangeFieldMapper.Range range : ranges) {
                        clauses.add(new PackedRangeClause(InetAddressPoint.encode((InetAddress) range.getFrom()),
                            InetAddressPoint.encode((InetAddress) range.getTo())));
                    }
                    return clauses;
                }
            };
        }

        @Override
        public Iterator<?> valueIterator(Batch inputBatch) {
            return RangeConditions.rangeIterator(inputBatch, leftField, rangeDecoder, rangeFieldId);
        }

        @Override
        public int getByteWidth() {
            return 16;
        }
    }

    public static class IpIntersectsCondition extends IpRangeCondition implements IntersectionCondition {

        public IpIntersectsCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator <Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            return new Iterator<Query>() {
                private final VectorValueIterator<List<Range>> ranges = RangeConditions.rangeIterator(inputBatch, leftField, rangeDecoder, rangeFieldId);
                // Split bounds, because the right field holds ranges rather than single addresses.
                private final IpPointBounds bounds = IpPointBounds.fromContextSplit(context, rightField);

                @Override
                public boolean hasNext() {
                    return ranges.hasNext();
                }

                @Override
                public Query next() {
                    List<Range> ranges =  this.ranges.next();
                    // Matches right-hand ranges sharing at least one address with a left range,
                    // with both ends inclusive.
                    return RangeConditions.toQuery(rightField, ranges,  bounds::overlapsRange,
                            (field, from, to) -> RangeType.IP.intersectsQuery(rightField, from, to, true, true));
                }
            };
        }
    }

    public static class IpContainsCondition extends IpRangeCondition implements ContainmentCondition {

        public IpContainsCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator <Query> queryIterator(Batch inputBatch, LeafReaderContext context) throws IOException {
            return new Iterator<Query>() {

                // Left values are single addresses; missing ones stay null and give
                // MatchNoDocsQuery.
                private final IpValueIterator valueIterator = new IpValueIterator(inputBatch, leftField, Function.identity(), null);
                private final IpPointBounds bounds = IpPointBounds.fromContextSplit(context, rightField);

                @Override
                public boolean hasNext() {
                    return valueIterator.hasNext();
                }

                @Override
                public Query next() {
                    byte[] next = valueIterator.nextAddress();
                     // The test holds when the address lies between the lowest stored lower end
                     // and the highest stored upper end.
                     if(next != null && bounds.overlaps(next, next)) {
                         InetAddress address = InetAddressPoint.decode(next);
                         // A zero-width range from the address to itself, so this matches
                         // right-hand ranges that contain the address.
                         return RangeType.IP.containsQuery(rightField, address, address, true, true);
                     } else {
                         return new MatchNoDocsQuery();
                     }
                }
            };
        }
    }

    /**
     * Decodes one binary value of the left range field: a vint count, then that many from and to
     * addresses, each read with RangeType.IP's length type.
     */
    private static Function<BytesRef, List<Range>> rangeDecoder = bytesRef -> {
        try {
            // decode number of ranges
            ByteArrayStreamInput in = new ByteArrayStreamInput();
            in.reset(bytesRef.bytes, bytesRef.offset, bytesRef.length);
            int numRanges = in.readVInt();

            List<Range> ranges = new ArrayList<>(numRanges);

            byte[] bytes = bytesRef.bytes;
            // After the count, reading switches from the stream to direct indexing into the
            // backing array, starting at the stream's position.
            int offset = in.getPosition();

            for (int i = 0; i < numRanges; i++) {
                // decode the from and to addresses, each preceded by its length
                int length = RangeType.IP.lengthType.readLength(bytes, offset);
                Object from = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
                offset += length;

                length = RangeType.IP.lengthType.readLength(bytes, offset);
                Object to = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
                offset += length;

                // decoded ranges are inclusive on both ends
                RangeFieldMapper.Range decodedRange = new RangeFieldMapper.Range(
                        RangeType.IP,
                        from,
                        to,
                        true,
                        true);
                // Ranges keep their stored order, and the list is sized to the decoded count.
                ranges.add(decodedRange);
            }

            return ranges;
        } catch (IOException e) {
            // Rethrown unchecked because a Function cannot throw IOException.
            throw new ElasticsearchException(e);
        }
    };
}
