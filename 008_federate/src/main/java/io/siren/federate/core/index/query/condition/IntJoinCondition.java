/*
 * Turns a batch column of nullable int bounds into per-row matches for greater-than and less-than
 * joins on an int point field. BoundedIntIterator reads each row, makes an exclusive bound
 * inclusive by stepping it one int, and gives a null row the open-bound default when one is set.
 * Each condition then maps every value either to a Lucene point range query for one segment,
 * pruned against that segment's min and max through IntBounds, or to a packed byte range clause.
 * The iterators are lazy and share one mutable value, so each result must be used before the next
 * is requested.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.PackedRangeClause;
import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.mutable.MutableValueInt;

/**
 * The int counterpart of {@link NumericJoinCondition}: the left field holds int points, the right
 * column of the input holds the bounds.
 */
public abstract class IntJoinCondition extends BaseJoinCondition {

    /**
     * Turns a strict lower bound into an inclusive one; Integer.MAX_VALUE has no successor and
     * the bound is marked absent.
     */
    private static void incrementBound(MutableValueInt value) {
        // Example with exclusive > 5: the bound 5 becomes 6, so the inclusive range [6, MAX_VALUE]
        // matches the same ints as > 5.
        if (value.value != Integer.MAX_VALUE) {
            value.value++;
        } else {
            // No int is greater than Integer.MAX_VALUE, so the row must match nothing; marking it
            // absent makes queryIterator yield MatchNoDocsQuery and clauseIterator an empty list.
            value.exists = false;
        }
    }

    /**
     * Mirror for strict upper bounds: < 5 becomes <= 4, and < Integer.MIN_VALUE, which no int
     * satisfies, becomes absent.
     */
    private static void decrementBound(MutableValueInt value) {
        if (value.value != Integer.MIN_VALUE) {
            value.value--;
        } else {
            value.exists = false;
        }
    }

    /**
     * Reads nullable ints from one batch column. The same MutableValueInt is returned on every
     * call. A null row takes defaultValue when one is given, and the bounds handler runs only on
     * real values.
     */
    static class BoundedIntIterator extends VectorValueIterator<MutableValueInt> {
        /**
         * Runs on each non-null row before it is returned; the conditions pass incrementBound,
         * decrementBound or a no-op.
         */
        private final Consumer<MutableValueInt> boundsHandler;
        /**
         * Shared across calls, so a caller must finish with one value before calling next again.
         */
        private final MutableValueInt value = new MutableValueInt();
        private final Integer defaultValue;

        BoundedIntIterator(Batch collectionInput, String field, Consumer<MutableValueInt> boundsHandler, Integer defaultValue) {
            super(collectionInput, field);
            this.boundsHandler = boundsHandler;
            this.defaultValue = defaultValue;
        }

        @Override
        public MutableValueInt next() {
            NullableUInt8Holder holder = holders.nextHolder();
            // A null row; with no default, exists is cleared but value keeps the previous row's
            // number, so readers must check exists first.
            if (holder.isSet == 0) {
                value.exists = defaultValue != null;
                if (defaultValue != null) {
                    // The default is an open bound rather than data, so it skips boundsHandler.
                    value.value = defaultValue;
                }
            } else {
                value.exists = true;
                // The holder's 64-bit value is cast to int, keeping its low 32 bits.
                value.value = (int) holder.value;
                boundsHandler.accept(value);
            }
            return value;
        }
    }

    /**
     * Inclusive [min, max] span of the int points of a field in one segment.
     */
    public record IntBounds(int min, int max) {
        static final IntBounds UNBOUNDED = new IntBounds(Integer.MIN_VALUE, Integer.MAX_VALUE);

        public static IntBounds readLeafBounds(LeafReaderContext context, String leftField) throws IOException {
            // Null when the segment holds no points for this field.
            PointValues pointValues = context.reader().getPointValues(leftField);
            if (pointValues != null) {
                // Dimension 0 of the packed min and max points gives the segment's smallest and
                // largest int.
                return new IntBounds(IntPoint.decodeDimension(pointValues.getMinPackedValue(), 0),
                        IntPoint.decodeDimension(pointValues.getMaxPackedValue(), 0));
            }
            // Without point data nothing can be pruned, so the span covers every int and overlaps
            // any range.
            return UNBOUNDED;
        }

        public boolean overlaps(int lowerBound, int upperBound) {
            // Closed interval test. Example: segment [10, 20] against range [21, MAX_VALUE] gives
            // 21 <= 20 false, so no overlap.
            return this.min <= upperBound && lowerBound <= this.max;
        }
    }

    public IntJoinCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public static class IntGreaterThanCondition extends IntJoinCondition implements GreaterThanCondition<MutableValueInt> {
        /**
         * Inclusive upper end of every clause, packed into the same 4 sortable bytes IntPoint
         * indexes.
         */
        private static final byte[] maxPacked = IntPoint.pack(Integer.MAX_VALUE).bytes;
        private final boolean exclusive;
        private final Consumer<MutableValueInt> boundsHandler;
        private final Integer defaultBound;

        /**
         * With rightOpenBound, a missing right value becomes Integer.MIN_VALUE and matches every
         * left value; without it, it matches nothing.
         */
        public IntGreaterThanCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Only exclusive conditions shift the bound; inclusive ones keep the row value.
            this.boundsHandler = exclusive ? IntJoinCondition::incrementBound : (v -> {});
            // A null default leaves missing rows absent, so they match nothing.
            this.defaultBound = rightOpenBound ? Integer.MIN_VALUE : null;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public int getByteWidth() {
            return Integer.BYTES;
        }

        @Override
        public Iterator<MutableValueInt> valueIterator(Batch collectionInput) {
            // Reads the right column, since the bounds come from the input, not from the index.
            return new BoundedIntIterator(collectionInput, rightField, boundsHandler, defaultBound);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            final Iterator<MutableValueInt> values = valueIterator(collectionInput);
            // Read once per segment, before any row, and reused for every query this iterator
            // returns.
            final IntBounds bounds = IntBounds.readLeafBounds(context, leftField);
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueInt next = values.next();
                    // Example: segment [10, 20] with bound 25 cannot match, so the range query is
                    // skipped.
                    if (next.exists && bounds.overlaps(next.value, Integer.MAX_VALUE)) {
                        return IntPoint.newRangeQuery(leftField, next.value, Integer.MAX_VALUE);
                    }
                    // One query is still returned for a row that cannot match, so the outputs stay
                    // aligned with the input rows.
                    return new MatchNoDocsQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
            final Iterator<MutableValueInt> values = valueIterator(collectionInput);
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    MutableValueInt next = values.next();
                    // A present row gives one clause [value, MAX_VALUE] over packed bytes; an
                    // absent row gives an empty list, again one entry per row.
                    return next.exists
                            ? Collections.singletonList(new PackedRangeClause(IntPoint.pack(next.value).bytes, maxPacked))
                            : Collections.emptyList();
                }
            };
        }
    }

    public static class IntLessThanCondition extends IntJoinCondition implements LessThanCondition<MutableValueInt> {
        /**
         * Inclusive lower end of every clause, packed like the row bounds.
         */
        private static final byte[] minPacked = IntPoint.pack(Integer.MIN_VALUE).bytes;
        private final boolean exclusive;
        private final Consumer<MutableValueInt> boundsHandler;
        private final Integer defaultBound;

        /**
         * With rightOpenBound, a missing right value becomes Integer.MAX_VALUE and matches every
         * left value; without it, it matches nothing.
         */
        public IntLessThanCondition(String leftField, String rightField, boolean exclusive, boolean rightOpenBound) {
            super(leftField, rightField);
            this.exclusive = exclusive;
            // Exclusive conditions lower the bound by one; inclusive ones keep it.
            this.boundsHandler = exclusive ? IntJoinCondition::decrementBound : (v -> {});
            this.defaultBound = rightOpenBound ? Integer.MAX_VALUE : null;
        }

        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public int getByteWidth() {
            return Integer.BYTES;
        }

        @Override
        public Iterator<MutableValueInt> valueIterator(Batch collectionInput) {
            return new BoundedIntIterator(collectionInput, rightField, boundsHandler, defaultBound);
        }

        @Override
        public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
            final Iterator<MutableValueInt> values = valueIterator(collectionInput);
            // Read once per segment and reused for every row's pruning check.
            final IntBounds bounds = IntBounds.readLeafBounds(context, leftField);
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public Query next() {
                    MutableValueInt next = values.next();
                    // Example: segment [10, 20] with bound 5 gives 10 <= 5 false and yields
                    // MatchNoDocsQuery.
                    if (next.exists && bounds.overlaps(Integer.MIN_VALUE, next.value)) {
                        return IntPoint.newRangeQuery(leftField, Integer.MIN_VALUE, next.value);
                    }
                    return new MatchNoDocsQuery();
                }
            };
        }

        @Override
        public Iterator<List<PackedRangeClause>> clauseIterator(Batch collectionInput) {
            final Iterator<MutableValueInt> values = valueIterator(collectionInput);
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public List<PackedRangeClause> next() {
                    MutableValueInt next = values.next();
                    // Clause [MIN_VALUE, value] for a present row; an absent row gives no clause.
                    return next.exists
                            ? Collections.singletonList(new PackedRangeClause(minPacked, IntPoint.pack(next.value).bytes))
                            : Collections.emptyList();
                }
            };
        }
    }
}
