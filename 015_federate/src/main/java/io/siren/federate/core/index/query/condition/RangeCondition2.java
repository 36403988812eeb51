/*
 * Builds IP-address join conditions. Values from a right-hand column are either packed addresses
 * or encoded lists of IP ranges. Each is turned, row by row, into a Lucene query on the left
 * field, a list of packed byte bounds, or an InetAddressValue. Before building a query, most query
 * paths compare the value with the segment's min/max point bounds (PointBounds) and return
 * MatchNoDocsQuery when no document can match. Exclusive comparisons shift the value with
 * nextUp/nextDown, and a limit value marks where no shift is possible. Null entries fall back to
 * an optional open bound.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.codec.VarBinaryConverter;
import io.siren.federate.core.io.data.batch.CollectionInput;
import io.siren.federate.core.io.vector.ColumnVector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.ByteArrayStreamInput;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

public abstract class RangeCondition2  extends Condition {



    public RangeCondition2(String left, String right) {
        super(left, right);
    }

    public static record InetAddressValue(InetAddress address) {
        public static InetAddressValue readNext(ColumnVector.VectorValueIterator iterator , Function<InetAddress,InetAddress> nextValueFunction,
        InetAddress limit,BytesRef bytesRef , InetAddressValue defaultValue) {
            NullableVarBinaryHolder holder = iterator.nextHolder();
            if (holder.isSet == 0) {
                return defaultValue;
            } 
            try {
                VarBinaryConverter.copyToBytesRef(holder, bytesRef);
                // getByAddress accepts only 4- or 16-byte arrays. Any other length raises
                // UnknownHostException, which is rethrown unchecked because callers are iterator
                // methods.
                var address = InetAddress.getByAddress(bytesRef.bytes);
                if(limit != null && limit.equals(address)) {
                    return null;
                }

                address = nextValueFunction.apply(address);
                return new InetAddressValue(address);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Produces one InetAddressValue per row, with the shift function, limit and default of the
     * owning bound condition fixed at construction. The values it returns can be null, as readNext
     * allows.
     */
    static class InetAddressValueIterator extends FieldVectorIterator {
        private final BytesRef buffer = new BytesRef();
        private final Function<InetAddress,InetAddress> nextFunction;
        private final InetAddress limitValue;
        private final InetAddressValue defaultValue;

        public InetAddressValueIterator(CollectionInput collectionInput,String rightField ,Function<InetAddress,InetAddress> nextFunction,InetAddress limitValue , 
        InetAddressValue defaultValue) {
            super(collectionInput, rightField);
            this.nextFunction = nextFunction;
            this.limitValue = limitValue;
            this.defaultValue = defaultValue;
        }

        /**
         * Reuses the single buffer field for every row, so the rows must be read one after
         * another.
         */
        public InetAddressValue nextToInetAddress() {
            return InetAddressValue.readNext(values,nextFunction,limitValue,buffer,defaultValue);
        }

        @Override
        public Object next() {
           return nextToInetAddress();
        }
    }
    

    /**
     * Holds encoded bounds for a left field in one segment, compared as unsigned bytes like
     * InetAddressPoint encodings. The query paths use them to skip building queries that cannot
     * match.
     */
    public static record PointBounds(byte[] min, byte[] max) {

        /**
         * Used when the segment has no points for the field. Since getPointValues returns null in
         * that case, the full address range means no pruning happens.
         */
        static final PointBounds fullRange = new PointBounds(InetAddressPoint.encode(InetAddressPoint.MIN_VALUE) , InetAddressPoint.encode(InetAddressPoint.MAX_VALUE));

        /**
         * Reads the per-segment minimum and maximum packed values once, when a query iterator is
         * created.
         */
        public static PointBounds fromReader(LeafReaderContext context, String field) throws IOException {
            var pointValues = context.reader().getPointValues(field);
            if (pointValues != null) {
                byte[] contextMin = pointValues.getMinPackedValue();
                byte[] contextMax = pointValues.getMaxPackedValue();
                return new PointBounds(contextMin, contextMax);
            }
            return fullRange;
        }

        // Range fields pack [from, to] into one point: take the lower half of the min and the upper half of the max.
        public static PointBounds fromReaderSlice(LeafReaderContext context, String field) throws IOException {
            var pointValues = context.reader().getPointValues(field);
            if (pointValues != null) {
                // 16 is the width of one encoded address. Per dimension, min holds the smallest
                // from and max the largest to, so the two halves together give the envelope of
                // every range in the segment.
                byte[] contextMin = Arrays.copyOfRange(pointValues.getMinPackedValue(),0,16);
                byte[] contextMax = Arrays.copyOfRange(pointValues.getMaxPackedValue(),16,pointValues.getMaxPackedValue().length);
                return new PointBounds(contextMin, contextMax);
            }
            return fullRange;
        }

        public boolean overlaps(InetAddress lowerBound,InetAddress upperBound) {
            var encodedLowerBound = InetAddressPoint.encode(lowerBound);
            var encodedUpperBound =  InetAddressPoint.encode(upperBound);

            // Precondition: the lower bound must not exceed the upper bound in encoded order.
            assert Arrays.compareUnsigned(encodedLowerBound, encodedUpperBound) <= 0;
            return Arrays.compareUnsigned(min, encodedUpperBound) <= 0  && Arrays.compareUnsigned(encodedLowerBound, max) <= 0;
        }

        /**
         * Casts from and to to InetAddress, so this only accepts IP ranges.
         */
        public boolean overlaps(RangeFieldMapper.Range listElement) {
            return overlaps((InetAddress) listElement.getFrom(),(InetAddress) listElement.getTo());
        }


    }

    public static class ExactInetAddressCondition extends RangeCondition2 implements QueryCondition {

        public ExactInetAddressCondition(String left, String right) {
            super(left, right);
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context)
                throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                // Field initializers run when the iterator is built, so an IOException from
                // reading the bounds escapes createQueries and is not raised later from next.
                final PointBounds range = PointBounds.fromReader(context,leftField);
                private final BytesRef buffer = new BytesRef();

                public Query next() {
                    // No shift, no limit and a null default, so an unset entry gives null and then
                    // MatchNoDocsQuery.
                    var value = InetAddressValue.readNext(values,Function.identity(),null,buffer,null);
                    if (value != null && range.overlaps(value.address,value.address)) {
                        return InetAddressPoint.newExactQuery(leftField,value.address);
                    }
                    return new MatchNoDocsQuery();
                }

            };
        }

    }

    public static class GreaterThanCondition extends RangeCondition2 implements LowerBoundCondition<InetAddressValue> {

        private final boolean exclusive;
        /**
         * Encoded upper end shared by every packed range this condition emits.
         */
        private final static byte[] maxEncoded = InetAddressPoint.encode(InetAddressPoint.MAX_VALUE);
        private final Function<InetAddress,InetAddress> nextFunction;
        private final InetAddress limitValue;
        private final InetAddressValue openBound;

        public GreaterThanCondition(String leftField, String rightField, boolean exclusive , boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            this.nextFunction = exclusive ? InetAddressPoint::nextUp : Function.identity() ;
            this.limitValue = exclusive ? InetAddressPoint.MAX_VALUE : null;
            this.openBound = rightOpenBound ? new InetAddressValue(InetAddressPoint.MIN_VALUE) : null;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Iterator<List<io.siren.federate.core.index.query.PackedRange>> createBounds(CollectionInput collectionInput) {
           return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef buffer = new BytesRef();

                @Override
                public List<io.siren.federate.core.index.query.PackedRange> next() {
                    // A null result stands for a row with no usable bound: either an unset entry
                    // without an open bound, or an exclusive comparison against MAX_VALUE.
                    var boxedValue = InetAddressValue.readNext(values,nextFunction,limitValue,buffer,openBound);
                    if (boxedValue != null) {
                        return Collections.singletonList(new io.siren.federate.core.index.query.PackedRange(InetAddressPoint.encode(boxedValue.address()), maxEncoded));
                    }
                    return null;
                }
            };
            
        }

        @Override
        public Iterator<InetAddressValue> createValues(CollectionInput collectionInput) {
            return new InetAddressValueIterator(collectionInput, rightField,nextFunction,limitValue,openBound);
        }

        @Override
        public int bytesPerValue() {
            return InetAddressPoint.BYTES;
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context)
                throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                final PointBounds range = PointBounds.fromReader(context,leftField);
                private final BytesRef buffer = new BytesRef();
                

                public Query next() {
                    var value = InetAddressValue.readNext(values,nextFunction,limitValue,buffer,openBound);
                    // The upper bound is MAX_VALUE, so the overlap test reduces to checking that
                    // the lower bound does not exceed the segment maximum.
                    if (value != null && range.overlaps(value.address,InetAddressPoint.MAX_VALUE)) {
                        return InetAddressPoint.newRangeQuery(leftField,value.address,InetAddressPoint.MAX_VALUE);
                    }
                    return new MatchNoDocsQuery();
                }

            };
        }
        
    }

    /**
     * The left field holds IP ranges and each right entry is an encoded list of ranges. A row
     * matches documents whose range intersects any listed range. The bounds come from the sliced
     * point envelope because the left points pack from and to together.
     */
    public static class IntersectsRangeCondition extends RangeCondition2 implements RangeIntersectsCondition {

        private final RangeType type;
        public IntersectsRangeCondition(RangeType type,String leftField, String rightField ) {
            super(leftField, rightField);
            this.type = type;
        }


        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                private final BytesRef buffer = new BytesRef();
                final PointBounds range = PointBounds.fromReaderSlice(context,leftField);


                public Query next() {
                    NullableVarBinaryHolder holder = values.nextHolder();
                    if (holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryConverter.copyToBytesRef(holder, buffer);
                    List<RangeFieldMapper.Range> decoded;
                    try {
                        decoded = decodeRanges(buffer);
                        // Pruning: if no decoded range meets the segment envelope, the per-range
                        // queries are never built.
                        if (!RangeUtils.anyOverlaps(decoded ,range::overlaps)) {
                            return new MatchNoDocsQuery();
                        }
                    } catch (IOException e) {
                        // next cannot throw checked exceptions, so decoding failures are wrapped
                        // in an unchecked ElasticsearchException.
                        throw new ElasticsearchException(e);
                    }
                    // Each decoded range is turned into an intersects query on the left field,
                    // with both ends inclusive.
                    return RangeUtils.toQuery(leftField,decoded,
                    (field,from,to) -> type.intersectsQuery(leftField, from, to, true, true));       
                }

            };
        }
        
    }

    /**
     * The left field holds IP ranges and each right entry is a single address. containsQuery with
     * from and to both set to that address, inclusive, asks for ranges that contain the address.
     */
    public static class ContainsRangeCondition extends RangeCondition2 implements RangeContainsCondition {

        private final RangeType type;
        public ContainsRangeCondition(RangeType type,String leftField, String rightField) {
            super(leftField, rightField);
            this.type = type;
        }


        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context) throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                private final BytesRef buffer = new BytesRef();
                final PointBounds range = PointBounds.fromReaderSlice(context,leftField);


                public Query next() {
                    NullableVarBinaryHolder holder = values.nextHolder();
                    if (holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    InetAddress valueInetAddress;
                    try {
                        VarBinaryConverter.copyToBytesRef(holder, buffer);
                        valueInetAddress = InetAddress.getByAddress(buffer.bytes);
                        // The address is tested as a one-point interval against the envelope of
                        // the segment's ranges. Outside it, no stored range can contain it.
                        if (!range.overlaps(valueInetAddress, valueInetAddress)) {
                            return new MatchNoDocsQuery();
                        }
                    } catch (UnknownHostException e) {
                      throw new RuntimeException(e);
                    }
                    return type.containsQuery(leftField, valueInetAddress, valueInetAddress, true, true);   
                }

            };
        }


        
        
    }

    public static class LessThanCondition extends RangeCondition2 implements UpperBoundCondition<InetAddressValue>{

        private final boolean exclusive;

        private final static byte[] minEncoded = InetAddressPoint.encode(InetAddressPoint.MIN_VALUE);

        private final Function<InetAddress,InetAddress> nextFunction;

        private final InetAddress limitValue;

        private final InetAddressValue openBound;


        public LessThanCondition(String leftField, String rightField, boolean exclusive,boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            this.nextFunction = exclusive ? InetAddressPoint::nextDown: Function.identity();
            this.limitValue = exclusive ? InetAddressPoint.MIN_VALUE : null;
            this.openBound = rightOpenBound? new InetAddressValue(InetAddressPoint.MAX_VALUE) : null;
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context)
                throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {
                final PointBounds range = PointBounds.fromReader(context,leftField);
                private final BytesRef buffer = new BytesRef();
    

                public Query next() {
                    var boxedValue = InetAddressValue.readNext(values,nextFunction,limitValue,buffer,openBound);
                    // The lower end is fixed at MIN_VALUE, so only the segment minimum against the
                    // shifted value decides the pruning.
                    if (boxedValue != null && range.overlaps(InetAddressPoint.MIN_VALUE, boxedValue.address)) {
                        return InetAddressPoint.newRangeQuery(leftField,InetAddressPoint.MIN_VALUE, boxedValue.address);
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
        public int bytesPerValue() {
            return InetAddressPoint.BYTES;
        }

        @Override
        public Iterator<List<io.siren.federate.core.index.query.PackedRange>> createBounds(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef buffer = new BytesRef();

                @Override
                public List<io.siren.federate.core.index.query.PackedRange> next() {
                    var boxedValue = InetAddressValue.readNext(values,nextFunction,limitValue,buffer,openBound);
                    if (boxedValue != null) {
                        // The packed range runs from the shared encoded minimum to the shifted
                        // value, encoded the same way as the query bound.
                        return Collections.singletonList(new io.siren.federate.core.index.query.PackedRange(minEncoded, InetAddressPoint.encode(boxedValue.address())));
                    }
                    return null;
                }
            };
        }

        @Override
        public Iterator<InetAddressValue> createValues(CollectionInput collectionInput) {
           return new InetAddressValueIterator(collectionInput, rightField,nextFunction,limitValue,openBound);
        }
        
    }

    /**
     * The left field holds single addresses and each right entry is an encoded list of IP ranges.
     * A row matches addresses inside any listed range, with both ends inclusive as decodeRanges
     * builds them.
     */
    public static class InetAddressRangesCondition extends RangeCondition2 implements MultiRangeCondition {

        public InetAddressRangesCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context)
                throws IOException {
            return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef buffer = new BytesRef();
                final PointBounds range = PointBounds.fromReader(context,leftField);


                public Query next() {
                    var decoded = readRanges(values, buffer);
                    // An unset entry and a list with no range meeting the segment bounds both give
                    // MatchNoDocsQuery.
                    if (decoded != null && RangeUtils.anyOverlaps(decoded, range::overlaps)) {
                        return RangeUtils.toQuery(leftField, decoded,
                        (field,from,to) ->  InetAddressPoint.newRangeQuery(leftField, (InetAddress)from, (InetAddress)to));
                    }
                    return new MatchNoDocsQuery();
                }
            };
        }

        @Override
        public Iterator<List<io.siren.federate.core.index.query.PackedRange>> createBounds(CollectionInput collectionInput) {
            return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef buffer = new BytesRef();

                @Override
                public List<io.siren.federate.core.index.query.PackedRange> next() {
                    var ranges = readRanges(values, buffer);
                    if (ranges == null) {
                        return null;
                    }
                    // Each decoded range becomes one packed pair of encoded from and to, keeping
                    // the list order. An empty decoded list gives an empty list, not null.
                    List<io.siren.federate.core.index.query.PackedRange> clauses = new ArrayList<>(ranges.size());
                    for(var range : ranges) {
                        clauses.add(new io.siren.federate.core.index.query.PackedRange(InetAddressPoint.encode((InetAddress)range.getFrom()), InetAddressPoint.encode((InetAddress)range.getTo())));
                    }
                    return clauses;
                }
            };
        }

        /**
         * Shared by the query and bound paths. It returns null for an unset entry and otherwise
         * decodes the buffer in place, so the buffer must not be refilled until decoding ends.
         */
        private List<RangeFieldMapper.Range> readRanges(ColumnVector.VectorValueIterator valueIterator,BytesRef bytesRef) {
            NullableVarBinaryHolder decodedPacked = valueIterator.nextHolder();
            if(decodedPacked.isSet == 0) {
                return null;
            }
            VarBinaryConverter.copyToBytesRef(decodedPacked, bytesRef);
            List<RangeFieldMapper.Range> decoded;

            try {
                decoded = decodeRanges(bytesRef);
            } catch (IOException e) {
                throw new ElasticsearchException(e);
            }
            return decoded;
        }

        @Override
        public Iterator<?> createValues(CollectionInput collectionInput) {
            // This condition offers only per-row ranges and queries, not single values.
            throw new UnsupportedOperationException();
        }

        @Override
        public int bytesPerValue() {
            return InetAddressPoint.BYTES;
        }
        
        
    }

    /**
     * The layout is a variable-length count followed by from and to for each range. Each address
     * length comes from the IP range type's length rule at the current offset, and that many bytes
     * from the offset are decoded. For example, a count of 2 leads to four address decodes and two
     * ranges, each inclusive at both ends.
     */
    private static List<RangeFieldMapper.Range> decodeRanges(BytesRef encodedRanges) throws IOException {
        ByteArrayStreamInput in = new ByteArrayStreamInput();
        in.reset(encodedRanges.bytes, encodedRanges.offset, encodedRanges.length);
        int numRanges = in.readVInt();
        List<RangeFieldMapper.Range> ranges = new ArrayList<>(numRanges);
        byte[] bytes = encodedRanges.bytes;
        // Byte walking starts at the stream position, right after the count, and then indexes the
        // backing array directly.
        int offset = in.getPosition();
        for (int i=0; i<numRanges; ++i) {
            int length = RangeType.IP.lengthType.readLength(bytes, offset);
            Object from = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset , offset + length));
            offset += length;
            length = RangeType.IP.lengthType.readLength(bytes, offset);
            Object to = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset , offset + length));
            offset += length;
            RangeFieldMapper.Range decodedRange = new RangeFieldMapper.Range(RangeType.IP, from, to, true, true);
            ranges.add(decodedRange);
        }
        return ranges;
    }



    

    
}
