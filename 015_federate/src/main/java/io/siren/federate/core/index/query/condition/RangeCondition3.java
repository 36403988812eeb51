/*
 * Combines an upper-bound (less than) and a lower-bound (greater than) condition on one field into
 * a range condition, with concrete variants for long, int and IP address fields. Both bound
 * conditions produce value iterators over the same collection input; each variant consumes them in
 * lockstep, pairing the n-th upper bound with the n-th lower bound. The pairs become either packed
 * byte ranges or Lucene point range queries. Missing or inverted pairs still consume one step and
 * yield null or a match-nothing query, so output stays aligned with the input tuples.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRange;
import io.siren.federate.core.index.query.condition.LongRangeConditions.GreaterThanCondition;
import io.siren.federate.core.index.query.condition.LongRangeConditions.LessThanCondition;
import io.siren.federate.core.index.query.condition.LongRangeConditions.RangeBounds;
import io.siren.federate.core.index.query.condition.LongRangeConditions.ValueBound;
import io.siren.federate.core.index.query.condition.RangeJoinCondition.BoundValue;
import io.siren.federate.core.io.tuple.input.CollectionInput;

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

/**
 * Subclasses fix the bound types and supply the field's byte width, the packed ranges and the
 * per-pair range queries.
 */
public abstract class RangeCondition3<LT extends UpperBoundCondition<?>, GT extends LowerBoundCondition<?>>
        implements RangeJoinCondition2 {

    protected final LT lessThanCondition;

    protected final GT greaterThanCondition;

    /**
     * The field the range queries are run on, read through getLeftField by every subclass.
     */
    private final String leftField;

    public RangeCondition3(final String leftField,
                           final LT lessThanConditionQueryIterator,
                           final GT greaterThanConditionQueryIterator) {
        this.lessThanCondition = lessThanConditionQueryIterator;
        this.greaterThanCondition = greaterThanConditionQueryIterator;
        this.leftField = leftField;
    }

    @Override
    public String getLeftField() {
        return leftField;
    }

    @Override
    public Iterator<?> iterateBoxedValues(final CollectionInput collectionInput) {
        // Range conditions expose pairs of bounds, not single values, so boxed value iteration is
        // rejected.
        throw new UnsupportedOperationException("RangeConditionQueryIterable does not provides BoxedValueIterator");
    }

    @Override
    public String toString() {
        // Prints the lower bound first, then the upper bound, e.g. range(lower, upper).
        return new StringBuilder().append("range(")
                .append(greaterThanCondition).append(", ")
                .append(lessThanCondition)
                .append(")").toString();
    }

    @Override
    public String createQuery(final String... fields) {
        return null;
    }


    /**
     * Condition to match numeric range defined by lower (greater than) and upper (less than) bounds.
     */
    public static class LongRangeCondition
            extends RangeCondition3<LessThanCondition, GreaterThanCondition> {

        public LongRangeCondition(final String leftField,
                                  final LessThanCondition lessThanConditionQueryBuilder,
                                  final GreaterThanCondition greaterThanConditionQueryBuilder) {
            super(leftField, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
        }

        @Override
        public Iterator<List<PackedRange>> iterateRanges(CollectionInput collectionInput) {

            return new Iterator<>() {

                final Iterator<ValueBound> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<ValueBound> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);

                @Override
                public boolean hasNext() {
                    // Iteration ends as soon as either bound iterator is exhausted, so extra
                    // values on the longer side are ignored.
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public List<PackedRange> nextRange() {
                    ValueBound upperBound = lessThanIterator.next();
                    ValueBound lowerBound = greaterThanIterator.next();
                    // Equal bounds are kept as a single-value range; for lower 5 and upper 3 the
                    // pair is inverted and null is returned.
                    if (upperBound == null || lowerBound == null || upperBound.value() < lowerBound.value()) {
                        return null;
                    } else {
                        // LongPoint.pack yields 8-byte sortable encodings, so byte order of the
                        // packed bounds matches numeric order.
                        return Collections.singletonList(new PackedRange(LongPoint.pack(lowerBound.value()).bytes, LongPoint.pack(upperBound.value()).bytes));
                    }
                }

                @Override
                public List<PackedRange> next() {
                    return nextRange();
                }
            };
        }

        @Override
        public int getByteWidth() {
            // Longs pack to 8 bytes, matching the encodings built in iterateRanges.
            return Long.BYTES;
        }

        @Override
        public Iterator<Query> createRangeQueries(final CollectionInput collectionInput, final LeafReaderContext context) throws IOException {
            return new Iterator<>() {

                final Iterator<ValueBound> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<ValueBound> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);
                // The field's value bounds for this leaf are computed once per iterator, not once
                // per pair.
                final RangeBounds rangeBounds = RangeBounds.ofContext(context, getLeftField());

                @Override
                public boolean hasNext() {
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public Query nextQuery() {
                    ValueBound upperBound = lessThanIterator.next();
                    ValueBound lowerBound = greaterThanIterator.next();
                    // Besides missing and inverted bounds, a pair whose range lies wholly outside
                    // the leaf's value bounds is short-circuited to match nothing.
                    if (upperBound == null || lowerBound == null || upperBound.value() < lowerBound.value() || !rangeBounds.overlaps(lowerBound.value(), upperBound.value())) {
                        return new MatchNoDocsQuery();
                    } else {
                        // LongPoint.newRangeQuery includes both ends, so a pair 3..5 matches the
                        // values 3, 4 and 5.
                        return LongPoint.newRangeQuery(getLeftField(), lowerBound.value(), upperBound.value());
                    }
                }

                @Override
                public Query next() {
                    return nextQuery();
                }
            };
        }

        private static boolean overlaps(long lowerBound, long upperBound, RangeBounds longContext) {
            assert lowerBound <= upperBound;
            return longContext.min() <= upperBound && lowerBound <= longContext.max();
        }
    }

    /**
     * Condition to match numeric range defined by lower (greater than) and upper (less than) bounds.
     */
    public static class IntRangeCondition
            extends RangeCondition3<RangeJoinCondition.LessThanCondition, RangeJoinCondition.GreaterThanCondition> {

        public IntRangeCondition(final String field,
                                 final RangeJoinCondition.LessThanCondition lessThanConditionQueryIterable,
                                 final RangeJoinCondition.GreaterThanCondition greaterThanConditionQueryIterable) {
            super(field, lessThanConditionQueryIterable, greaterThanConditionQueryIterable);
        }

        @Override
        public Iterator<List<PackedRange>> iterateRanges(CollectionInput collectionInput) {
            return new Iterator<>() {

                final Iterator<BoundValue> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<BoundValue> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);

                @Override
                public boolean hasNext() {
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public List<PackedRange> nextRange() {
                    BoundValue upperBound = lessThanIterator.next();
                    BoundValue lowerBound = greaterThanIterator.next();
                    // A missing bound or upper < lower, e.g. lower 10 and upper 2, yields null
                    // while still consuming one value from each side.
                    if (upperBound == null || lowerBound == null || upperBound.value() < lowerBound.value()) {
                        return null;
                    } else {
                        return Collections.singletonList(new PackedRange(IntPoint.pack(lowerBound.value()).bytes, IntPoint.pack(upperBound.value()).bytes));
                    }
                }

                @Override
                public List<PackedRange> next() {
                    return nextRange();
                }
            };
        }

        @Override
        public int getByteWidth() {
            // Ints pack to 4 bytes, matching the IntPoint encodings in iterateRanges.
            return Integer.BYTES;
        }

        @Override
        public Iterator<Query> createRangeQueries(final CollectionInput collectionInput, final LeafReaderContext context) throws IOException {
            return new Iterator<>() {

                final Iterator<BoundValue> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<BoundValue> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);
                // Built from the leaf's point values for the field once per iterator and used to
                // skip pairs that cannot overlap this leaf.
                final RangeJoinCondition.IntRange rangeBounds = RangeJoinCondition.IntRange.fromPointValues(context, getLeftField());

                @Override
                public boolean hasNext() {
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public Query nextQuery() {
                    BoundValue upperBound = lessThanIterator.next();
                    BoundValue lowerBound = greaterThanIterator.next();
                    // Any failing check returns MatchNoDocsQuery, so exactly one query is still
                    // produced per consumed pair.
                    if (upperBound == null || lowerBound == null || upperBound.value() < lowerBound.value() || !rangeBounds.overlaps(lowerBound.value(), upperBound.value())) {
                        return new MatchNoDocsQuery();
                    } else {
                        // The int range query is inclusive at both ends, like the long variant.
                        return IntPoint.newRangeQuery(getLeftField(), lowerBound.value(), upperBound.value());
                    }
                }

                @Override
                public Query next() {
                    return nextQuery();
                }
            };
        }
    }

    /**
     * Condition to match ip address range defined by lower bound `greater than` and upper bound `less than`.
     */
    public static class InetAddressRangeCondition
            extends RangeCondition3<RangeCondition2.LessThanCondition, RangeCondition2.GreaterThanCondition> {

        public InetAddressRangeCondition(final String field,
                                         final RangeCondition2.LessThanCondition lessThanConditionQueryBuilder,
                                         final RangeCondition2.GreaterThanCondition greaterThanConditionQueryBuilder) {
            super(field, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
        }


        @Override
        public Iterator<List<PackedRange>> iterateRanges(CollectionInput collectionInput) {
            return new Iterator<>() {

                final Iterator<RangeCondition2.InetAddressValue> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<RangeCondition2.InetAddressValue> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);

                @Override
                public boolean hasNext() {
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public List<PackedRange> nextRange() {
                    RangeCondition2.InetAddressValue upperBound = lessThanIterator.next();
                    RangeCondition2.InetAddressValue lowerBound = greaterThanIterator.next();
                    // Only missing bounds are checked here; inverted pairs are detected after
                    // encoding.
                    if (upperBound == null || lowerBound == null) {
                        return null;
                    } else {
                        byte[] encodedUpperBound = InetAddressPoint.encode(upperBound.address());
                        byte[] encodedLowerBound = InetAddressPoint.encode(lowerBound.address());
                        return (Arrays.compareUnsigned(encodedUpperBound, encodedLowerBound) < 0) ? null : Collections.singletonList(new PackedRange(encodedLowerBound, encodedUpperBound));
                    }
                }

                @Override
                public List<PackedRange> next() {
                    return nextRange();
                }
            };
        }

        @Override
        public int getByteWidth() {
            // InetAddressPoint.BYTES is 16, since IPv4 addresses are encoded in the IPv6-sized
            // form.
            return InetAddressPoint.BYTES;
        }


        @Override
        public Iterator<Query> createRangeQueries(final CollectionInput collectionInput, final LeafReaderContext context) throws IOException {
            return new Iterator<>() {

                final Iterator<RangeCondition2.InetAddressValue> lessThanIterator = lessThanCondition.iterateBoxedValues(collectionInput);
                final Iterator<RangeCondition2.InetAddressValue> greaterThanIterator = greaterThanCondition.iterateBoxedValues(collectionInput);
                // The address bounds of this leaf's field are read once per iterator from the
                // reader context.
                final RangeCondition2.AddressBounds rangeBounds = RangeCondition2.AddressBounds.fromReader(context, getLeftField());

                @Override
                public boolean hasNext() {
                    return lessThanIterator.hasNext() && greaterThanIterator.hasNext();
                }

                public Query nextQuery() {
                    RangeCondition2.InetAddressValue upperBound = lessThanIterator.next();
                    RangeCondition2.InetAddressValue lowerBound = greaterThanIterator.next();
                    // Each pair is encoded again here to reject inverted ranges before the overlap
                    // check against the leaf's address bounds.
                    if (upperBound == null || lowerBound == null || Arrays.compareUnsigned(InetAddressPoint.encode(upperBound.address()), InetAddressPoint.encode(lowerBound.address())) < 0 || !rangeBounds.overlaps(lowerBound.address(), upperBound.address())) {
                        return new MatchNoDocsQuery();
                    } else {
                        // Builds an inclusive address range query on the left field from the raw
                        // lower and upper addresses.
                        return InetAddressPoint.newRangeQuery(getLeftField(), lowerBound.address(), upperBound.address());
                    }
                }

                @Override
                public Query next() {
                    return nextQuery();
                }
            };
        }
    }
}
