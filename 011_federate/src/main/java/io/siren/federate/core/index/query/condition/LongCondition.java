/*
 * Builds Lucene LongPoint queries from values read from the bound column, one value per toQuery
 * call, so each call consumes a row. A null value gives MatchNoDocsQuery. Otherwise the long value
 * becomes an exact match or an inclusive range running up to Long.MAX_VALUE or down to
 * Long.MIN_VALUE. An exclusive bound is turned into an inclusive one by stepping one unit, after
 * the extreme value is ruled out.
 */
package io.siren.federate.core.index.query.condition;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Long type conditions
 */
public abstract class LongCondition extends FieldCondition {

    /**
     * Constructor
     * @param l left field
     * @param r right field
     */
    public LongCondition(String l, String r) {
        super(l, r);
    }

    /**
     * Exact long condition
     */
    public static class LongExactCondition extends LongCondition implements ExactCondition {

        /**
         * Constructor
         * @param l left field
         * @param r right field
         */
        public LongExactCondition(final String l, final String r) {
            super(l, r);
        }


        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            long value = holder.value;
            return LongPoint.newExactQuery(leftField, value);
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * At least long condition
     */
    public static class LongAtLeastCondition extends LongCondition implements GreaterCondition {

        /**
         * Decides gt versus gte in describe and whether toQuery adds one to the value.
         */
        private final boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public LongAtLeastCondition(final String l, final String r, final boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }

        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            long value = holder.value;
            if(exclusive) {
                // Long.MAX_VALUE + 1 would wrap to Long.MIN_VALUE and give a range matching every
                // value, so a strict bound at the top returns no documents instead.
                if(value == Long.MAX_VALUE) {
                    return new MatchNoDocsQuery();
                }
                // For example, a strict bound of 100 yields the inclusive range 101 to
                // Long.MAX_VALUE.
                value += 1;
            }
            return LongPoint.newRangeQuery(leftField, value, Long.MAX_VALUE);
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
     * At most long condition
     */
    public static class LongAtMostCondition extends LongCondition implements LessCondition {

        /**
         * Decides lt versus lte in describe and whether toQuery subtracts one.
         */
        private final boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public LongAtMostCondition(final String l, final String r, final boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }

        @Override
        public Query toQuery() {
            NullableUInt8Holder holder = column.nextUInt8();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            long value = holder.value;
            if (exclusive) {
                // Long.MIN_VALUE - 1 would wrap to Long.MAX_VALUE, so a strict bound at the bottom
                // matches nothing.
                if (value == Long.MIN_VALUE) {
                    return new MatchNoDocsQuery();
                }
                // A strict bound of 100 yields the inclusive range Long.MIN_VALUE to 99.
                value -= 1;
            }
            return LongPoint.newRangeQuery(leftField, Long.MIN_VALUE, value);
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
