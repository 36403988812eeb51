/*
 * Builds Lucene point queries on an IP address field from binary values taken one per call from
 * the bound column via nextVarBinary. A null value gives MatchNoDocsQuery. Otherwise the bytes are
 * copied into scratch and turned into an InetAddress. The exact form matches that address. The
 * at-least and at-most forms make a range that reaches up to the largest InetAddressPoint value or
 * starts from the smallest, stepping past the value first when the bound is exclusive.
 */
package io.siren.federate.core.index.query.condition;

import java.net.InetAddress;
import java.util.Arrays;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Internet address type condition
 */
public abstract class InetAddressCondition extends BytesCondition {

    /**
     * Constructor
     * @param l left field
     * @param r right field
     */
    public InetAddressCondition(String l, String r) {
        super(l, r);
    }


    /**
     * @see org.apache.lucene.document.InetAddressPoint#newExactQuery(String, java.net.InetAddress)
     */
    public static class InetAddressExactCondition extends InetAddressCondition implements ExactCondition {
        /**
         * Constructor
         * @param l left field
         * @param r right field
         */
        public InetAddressExactCondition(String l, String r) {
            super(l, r);
        }


        @Override
        public Query toQuery() {
            // Each call reads one value, so both next() and toQuery consume a row.
            NullableVarBinaryHolder holder = column.nextVarBinary();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            try {
                readBytes(holder);
                // The copy is cut to exactly the value length, because scratch.bytes may be longer
                // after being grown for an earlier value. The address factory accepts only 4 or 16
                // bytes.
                return InetAddressPoint.newExactQuery(leftField, InetAddress.getByAddress(
                    Arrays.copyOfRange(scratch.bytes, scratch.offset, scratch.offset + scratch.length)));
            } catch (java.net.UnknownHostException e) {
                // A byte length other than 4 or 16 ends up here and is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * @see org.apache.lucene.document.InetAddressPoint#newRangeQuery(String, InetAddress, InetAddress)
     */
    public static class InetAddressAtLeastCondition extends InetAddressCondition implements GreaterCondition {

        /**
         * Fixed at construction. It selects gt over gte in describe and decides whether toQuery
         * steps the value up.
         */
        private final boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public InetAddressAtLeastCondition(String l, String r, boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }


        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = column.nextVarBinary();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            InetAddress valueInetAddress;
            try {
                readBytes(holder);
                valueInetAddress = java.net.InetAddress.getByAddress(
                    Arrays.copyOfRange(scratch.bytes, scratch.offset, scratch.offset + scratch.length));
            } catch (java.net.UnknownHostException e) {
                throw new RuntimeException(e);
            }

            if(exclusive) {
                // Nothing lies above the maximum address, so an exclusive bound there matches
                // nothing; nextUp cannot step past it.
                if(InetAddressPoint.MAX_VALUE.equals(valueInetAddress)) {
                    return new MatchNoDocsQuery();
                }
                valueInetAddress = InetAddressPoint.nextUp(valueInetAddress);
            }

            // Both ends of newRangeQuery are inclusive.
            return InetAddressPoint.newRangeQuery(leftField, valueInetAddress, InetAddressPoint.MAX_VALUE);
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
     * @see org.apache.lucene.document.InetAddressPoint#newRangeQuery(String, InetAddress, InetAddress)
     */
    public static class InetAddressAtMostCondition extends InetAddressCondition implements LessCondition {

        private final boolean exclusive;

        /**
         * Constructor
         * @param l left field
         * @param r right field
         * @param exclusive boolean notion of exclusivity
         */
        public InetAddressAtMostCondition(String l, String r, boolean exclusive) {
            super(l, r);
            this.exclusive = exclusive;
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = column.nextVarBinary();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            InetAddress valueInetAddress;
            try {
                readBytes(holder);
                valueInetAddress = java.net.InetAddress.getByAddress(
                    Arrays.copyOfRange(scratch.bytes, scratch.offset, scratch.offset + scratch.length));
            } catch (java.net.UnknownHostException e) {
                throw new RuntimeException(e);
            }

            if(exclusive) {
                // This mirrors the at-least case: nothing lies below the minimum address, so a
                // strict upper bound there matches nothing.
                if(InetAddressPoint.MIN_VALUE.equals(valueInetAddress)) {
                    return new MatchNoDocsQuery();
                }
                valueInetAddress = InetAddressPoint.nextDown(valueInetAddress);
            }

            return InetAddressPoint.newRangeQuery(leftField, InetAddressPoint.MIN_VALUE, valueInetAddress);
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
