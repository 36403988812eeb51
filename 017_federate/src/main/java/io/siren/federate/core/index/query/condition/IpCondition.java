/*
 * IP address conditions built on the byte-valued base. NextAddress.nextAddress parses the current
 * bytes into an InetAddress, returns null for a null cell or when the address equals the given
 * limit, and otherwise applies a step function such as nextUp, nextDown or identity. The equal,
 * greater and less kinds turn that result into InetAddressPoint queries, and the greater and less
 * kinds also emit 16-byte clauses. The range kinds decode serialized ranges, with the private
 * decodeRanges or with RangeType, and pass them to RangeQueries.create, while the contains kind
 * asks a range field for ranges holding one address.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.ByteRangeClause;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.ByteArrayStreamInput;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

public abstract class IpCondition extends BytesCondition {

    record NextAddress(InetAddress address) {
        public static NextAddress nextAddress(IpCondition it,
                                              Function<InetAddress, InetAddress> nextValueFunction, InetAddress limit) {
            NullableVarBinaryHolder holder = it.vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return null;
            }

            try {
                it.loadBuffer(holder);
                // The whole backing array is passed; getByAddress accepts only 4- or 16-byte
                // arrays and throws UnknownHostException for any other length, which is rethrown
                // unchecked below.
                InetAddress address =  InetAddress.getByAddress(it.buffer.bytes);
                // The limit is checked before stepping because nextUp on the maximum address or
                // nextDown on the minimum throws, and stepping past an extreme has no valid bound;
                // returning null makes callers match nothing.
                if (limit != null && limit.equals(address)) {
                    return null;
                }
                address = nextValueFunction.apply(address);
                return new NextAddress(address);
            } catch (UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public IpCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public static class IpEqualCondition extends IpCondition implements ExactCondition {


        public IpEqualCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Query toQuery() {
            // Identity with no limit means null here only comes from a null cell.
            NextAddress value = NextAddress.nextAddress(this, Function.identity(), null);
            if (value == null) {
                return new MatchNoDocsQuery();
            }

            return InetAddressPoint.newExactQuery(leftField, value.address);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IpGreaterCondition extends IpCondition implements GreaterThanCondition {

        private final boolean exclusive;
        /**
         * Encoded once; it serves as the fixed upper end of every clause this kind adds.
         */
        private static final byte[] maxBytes = InetAddressPoint.encode(InetAddressPoint.MAX_VALUE);
        private final Function<InetAddress, InetAddress> nextFunction;
        private final InetAddress boundary;

        public IpGreaterCondition(String leftField, String rightField, boolean exclusive) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            this.nextFunction = exclusive ? InetAddressPoint::nextUp : Function.identity();
            // Inclusive bounds never step, so they need no limit and the null lets every address
            // through.
            this.boundary = exclusive ?  InetAddressPoint.MAX_VALUE : null;
        }

        @Override
        public Query toQuery() {
            NextAddress value = computeBound();
            if (value == null) {
                return new MatchNoDocsQuery();
            }

            return InetAddressPoint.newRangeQuery(leftField, value.address, InetAddressPoint.MAX_VALUE);
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        public NextAddress computeBound() {
            return NextAddress.nextAddress(this, nextFunction, boundary);
        }

        @Override
        public int bytesPerValue() {
            // InetAddressPoint.encode always produces 16 bytes, storing IPv4 addresses in
            // IPv4-mapped IPv6 form, so every clause bound has this width.
            return 16;
        }

        @Override
        public void addClauses(List clauses) {
            NextAddress boxedValue = computeBound();
            if (boxedValue != null) {
                // The lower end is the encoded computed bound; a null bound adds no clause.
                clauses.add(new ByteRangeClause(InetAddressPoint.encode(boxedValue.address()), maxBytes));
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

    public static class IpLessCondition extends IpCondition implements LessThanCondition {

        private final boolean exclusive;
        private static final byte[] minBytes = InetAddressPoint.encode(InetAddressPoint.MIN_VALUE);
        private final Function<InetAddress, InetAddress> nextFunction;
        private final InetAddress boundary;

        public IpLessCondition(String leftField, String rightField, boolean exclusive) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Mirror of the greater case: "less than a" becomes "at most the address just below
            // a".
            this.nextFunction = exclusive ? InetAddressPoint::nextDown : Function.identity();
            // nextDown on the minimum address throws, so for exclusive bounds that minimum is the
            // value refused before stepping.
            this.boundary = exclusive ? InetAddressPoint.MIN_VALUE: null;
        }

        @Override
        public Query toQuery() {
            NextAddress boxedValue = computeBound();
            if (boxedValue == null) {
                return new MatchNoDocsQuery();
            }

            return InetAddressPoint.newRangeQuery(leftField, InetAddressPoint.MIN_VALUE, boxedValue.address);
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        public NextAddress computeBound() {
            return NextAddress.nextAddress(this, nextFunction, boundary);
        }

        @Override
        public int bytesPerValue() {
            return 16;
        }

        @Override
        public void addClauses(List clauses) {
            NextAddress boxedValue = computeBound();
            if (boxedValue != null) {
                // The shared encoded minimum is the fixed lower end; only the upper end varies per
                // value.
                clauses.add(new ByteRangeClause(minBytes, InetAddressPoint.encode(boxedValue.address())));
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

    public static class IpRangeCondition extends IpCondition implements WithinCondition {

        public IpRangeCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Query toQuery() {
            // The right column holds serialized IP ranges; each matching document's address must
            // fall inside one of them.
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            loadBuffer(holder);
            List<RangeFieldMapper.Range> decoded;
            try {
                decoded = decodeRanges(buffer);
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
            // The casts hold because decodeRanges builds every bound with InetAddressPoint.decode;
            // each range becomes an inclusive point range query.
            return RangeQueries.create(leftField, decoded, (field, from, to) ->
                            InetAddressPoint.newRangeQuery(leftField, (InetAddress) from, (InetAddress) to));
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IpRangeIntersectCondition extends IpCondition implements IntersectCondition {


        private final RangeType rangeType;

        public IpRangeIntersectCondition(RangeType type, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = type;
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            loadBuffer(holder);
            List<RangeFieldMapper.Range> decoded;
            try {
                decoded = decodeRanges(buffer);
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
            // Each decoded range becomes an intersects query on the left range field with both
            // ends inclusive.
            return RangeQueries.create(leftField, decoded, (field, from, to) -> rangeType.intersectsQuery(leftField, from, to, true, true));
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class IpRangeContainsCondition extends IpCondition implements ContainsCondition {

        private final RangeType rangeType;

        public IpRangeContainsCondition(RangeType type, String leftField, String rightField) {
            super(leftField, rightField);
            this.rangeType = type;
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            InetAddress valueInetAddress;
            try {
                loadBuffer(holder);
                // Same parse as in nextAddress, including the 4- or 16-byte requirement on the
                // backing array.
                valueInetAddress = InetAddress.getByAddress(buffer.bytes);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            // Equal, inclusive ends ask for range-field documents whose range contains this one
            // address.
            return rangeType.containsQuery(leftField, valueInetAddress, valueInetAddress, true, true);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * Reads a variable-length range count, then for each range a from and a to value whose byte
     * lengths come from the IP length type at the current offset; each slice is decoded with
     * InetAddressPoint.decode.
     */
    private static List<RangeFieldMapper.Range> decodeRanges(BytesRef encodedRanges) throws IOException {
        final ByteArrayStreamInput in = new ByteArrayStreamInput();
        // Reads within the reference's offset and length, so the count is taken from where the
        // value actually starts.
        in.reset(encodedRanges.bytes, encodedRanges.offset, encodedRanges.length);
        int numRanges = in.readVInt();
        final List<RangeFieldMapper.Range> ranges = new ArrayList<>(numRanges);

        byte[] bytes = encodedRanges.bytes;
        // The raw byte walk resumes where the count ended, which is why the count is read through
        // the stream first.
        int offset = in.getPosition();
        Object from;
        Object to;
        int length;
        for (int i = 0; i < numRanges; i++) {
            length = RangeType.IP.lengthType.readLength(bytes, offset);
            from = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
            offset += length;
            length = RangeType.IP.lengthType.readLength(bytes, offset);
            to = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
            offset += length;
            // Every decoded range is marked inclusive on both ends, which the query builders above
            // rely on.
            RangeFieldMapper.Range decodedRange = new RangeFieldMapper.Range(RangeType.IP, from, to, true, true);
            ranges.add(decodedRange);
        }

        return ranges;
    }


}
