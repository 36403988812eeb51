/*
 * Builds Lucene IntPoint queries from values read from the bound column, one value per toQuery
 * call. A null value gives MatchNoDocsQuery. Otherwise the value, cast from the holder's long to
 * int, becomes an exact match or an inclusive range open toward Integer.MAX_VALUE or
 * Integer.MIN_VALUE. Exclusive bounds are made inclusive by stepping one integer, after the
 * extreme values are handled.
 */
package io.siren.federate.core.index.query.condition;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Int type conditions
 */
public abstract class IntCondition extends FieldCondition {

    /**
     * Constructor
     * @param l left field
     * @param r right field
     */
    public IntCondition(String l, String r) {
        super(l, r);
    }

    /**
     * Exact condition
     */
    public static class IntExactCondition extends IntCondition implements ExactCondition {

        /**
         * Constructor
         * @param l left field
         * @param r right field
         */
        public IntExactCondition(final String l, final String r) {
            super(l, r);
        }

        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            final int value = (int) holder.value;
            return IntPoint.newExactQuery(leftField, value);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * At least condition
     */
    public static class IntAtLeastCondition extends IntCondition implements GreaterCondition {

        /**
         * Decides gt versus gte in describe and whether toQuery steps the value up by one.
         */
        private final boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public IntAtLeastCondition(final String l, final String r, final boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }

        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            int value = (int) holder.value;
            if(exclusive) {
                // This is checked before adding one, because Integer.MAX_VALUE + 1 wraps to
                // Integer.MIN_VALUE and would turn a query that can match nothing into one that
                // matches every value.
                if(value == Integer.MAX_VALUE) {
                    return new MatchNoDocsQuery();
                }
                // A strict bound of 5 becomes the inclusive range 6 to Integer.MAX_VALUE.
                value += 1;
            }
            return IntPoint.newRangeQuery(leftField, value, Integer.MAX_VALUE);
        }


        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * At most condition
     */
    public static class IntAtMostCondition extends IntCondition implements LessCondition {

        /**
         * Set once in the constructor. It chooses lt over lte in describe and decides whether
         * toQuery steps the value down.
         */
        private boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public IntAtMostCondition(final String l, final String r, final boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }

        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) { return new MatchNoDocsQuery(); }
            int value = (int) holder.value;
            if (exclusive) {
                // Without this check, Integer.MIN_VALUE - 1 would wrap to Integer.MAX_VALUE,
                // making the range cover all ints.
                if (value == Integer.MIN_VALUE) {
                    return new MatchNoDocsQuery();
                }
                // A strict bound of 5 becomes the inclusive range Integer.MIN_VALUE to 4.
                value -= 1;
            }
            return IntPoint.newRangeQuery(leftField, Integer.MIN_VALUE, value);
        }


        @Override
        public boolean isExclusive() {
            return exclusive;
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }
}
