/*
 * Implements the planner's cost as a pair of network and io amounts, with constants for infinite,
 * huge, zero and tiny costs and a factory that returns them. Comparison works part by part: one
 * cost is at most another only when neither part is larger, so some pairs are not ordered either
 * way. Arithmetic also works part by part and leaves INFINITE unchanged, and divideBy returns the
 * geometric mean of the usable ratios.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import org.apache.calcite.plan.RelOptCost;

/**
 * Relatively simple implementation of RelOptCost.
 * 
 */
public class SimpleCost implements NetworkIoCost {

    /**
     * plus, minus and multiplyBy check this instance by identity, so it absorbs arithmetic; other
     * instances with infinite parts are still caught by isInfinite.
     */
    public static final SimpleCost INFINITE = new SimpleCost(
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY) {
        @Override
        public String toString() {
            return "{inf}";
        }
    };

    /**
     * Uses the largest finite double, so isInfinite is false, yet HUGE plus HUGE overflows to a
     * new instance with infinite parts.
     */
    public static final SimpleCost HUGE = new SimpleCost(
            Double.MAX_VALUE,
            Double.MAX_VALUE) {
        @Override
        public String toString() {
            return "{huge}";
        }
    };

    public static final SimpleCost ZERO = new SimpleCost(0, 0) {
        @Override
        public String toString() {
            return "{0}";
        }
    };

    public static final SimpleCost TINY = new SimpleCost(1, 0) {
        @Override
        public String toString() {
            return "{tiny}";
        }
    };

    private final double network;
    private final double io;

    /**
     * Private, so outside code gets instances only through the constants and the factory.
     */
    private SimpleCost(double network, double io) {
        this.network = network;
        this.io = io;
    }

    @Override
    public double getNetwork() {
        return network;
    }

    @Override
    public double getIo() {
        return io;
    }

    @Override
    public boolean isInfinite() {
        // Checks the parts as well as identity, because arithmetic can produce infinite parts in a
        // new instance, as with HUGE plus HUGE.
        return this == INFINITE
                || this.network == Double.POSITIVE_INFINITY
                || this.io == Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean equals(RelOptCost other) {
        // Exact comparison of both parts against any NetworkIoCost; a cost of any other type is
        // never equal.
        return this == other
                || other instanceof NetworkIoCost
                        && this.network == ((NetworkIoCost) other).getNetwork()
                        && this.io == ((NetworkIoCost) other).getIo();
    }

    @Override
    public boolean isEqWithEpsilon(RelOptCost relOptCost) {
        if (!(relOptCost instanceof NetworkIoCost)) {
            return false;
        }
        NetworkIoCost that = (NetworkIoCost) relOptCost;

        // The tolerance is absolute, 1e-5 per part. Example: network 2.000001 against 2.0 differs
        // by 1e-6 and counts as equal.
        return this == relOptCost || (Math.abs(this.network - that.getNetwork()) < 1e-5
                && Math.abs(this.io - that.getIo()) < 1e-5);
    }

    @Override
    public boolean isLe(RelOptCost relOptCost) {
        if (!(relOptCost instanceof NetworkIoCost)) {
            return false;
        }
        NetworkIoCost that = (NetworkIoCost) relOptCost;
        // Both parts must be no larger. Example: {1, 5} is not ≤ {2, 3}, and {2, 3} is not ≤ {1,
        // 5}.
        return this == relOptCost || (this.network <= that.getNetwork()
                && this.io <= that.getIo());
    }

    @Override
    public boolean isLt(RelOptCost relOptCost) {
        if (!(relOptCost instanceof NetworkIoCost)) {
            return false;
        }
        NetworkIoCost that = (NetworkIoCost) relOptCost;
        // Means at most, with at least one part strictly smaller.
        return this.isLe(that) && !this.equals(that);
    }

    @Override
    public RelOptCost plus(RelOptCost other) {
        // The cast is unchecked, so a cost of another type raises ClassCastException. Only the
        // INFINITE instance short-circuits; any other infinite parts are simply added as doubles.
        NetworkIoCost that = (NetworkIoCost) other;
        return this == INFINITE || that == INFINITE
                ? INFINITE
                : new SimpleCost(
                        this.network + that.getNetwork(),
                        this.io + that.getIo());

    }

    @Override
    public RelOptCost minus(RelOptCost other) {
        NetworkIoCost that = (NetworkIoCost) other;
        // Parts are subtracted one by one; INFINITE minus anything stays INFINITE.
        return this == INFINITE
                ? INFINITE
                : new SimpleCost(
                        this.network - that.getNetwork(),
                        this.io - that.getIo());
    }

    @Override
    public RelOptCost multiplyBy(double factor) {
        // A factor of zero on a finite cost gives a new zero-valued instance, not ZERO itself.
        return this == INFINITE
                ? INFINITE
                : new SimpleCost(
                        this.network * factor,
                        this.io * factor);
    }

    @Override
    public double divideBy(RelOptCost cost) {
        NetworkIoCost that = (NetworkIoCost) cost;

        // d collects the product of the usable ratios and n counts them; a part is usable only
        // when it is finite and non-zero on both sides. Example: {8, 2} divided by {2, 8} gives
        // ratios 4 and 0.25, so the product is 1, n is 2 and the result is 1; if io is 0 on either
        // side, only the ratio 4 counts and the result is 4.
        double d = 1d;
        double n = 0d;
        if (this.network != 0
                && !Double.isInfinite(this.network)
                && that.getNetwork() != 0
                && !Double.isInfinite(that.getNetwork())) {
            d *= this.network / that.getNetwork();
            ++n;
        }
        if (this.io != 0
                && !Double.isInfinite(this.io)
                && that.getIo() != 0
                && !Double.isInfinite(that.getIo())) {
            d *= this.io / that.getIo();
            ++n;
        }
        // With no usable part, as when dividing ZERO or INFINITE, the ratio is 1.
        if (n == 0) {
            return 1d;
        } else {
            return Math.pow(d, 1 / n);
        }
    }

    @Override
    public String toString() {
        // Doubles print in Java's default form, for example {2.0 network}{0.0 io}.
        return String.format("{%s network}{%s io}",
                this.network,
                this.io);
    }

    /**
     * Simple factory implementation based on simple cost.
     *
     */
    public static class SimpleCostFactory implements NetworkIoCostFactory {

        @Override
        public NetworkIoCost create(double network, double io) {
            return new SimpleCost(network, io);
        }

        public NetworkIoCost createCost(double rowCount, double cpu, double io) {
            // Calcite's row, cpu and io costs are not converted to network and io; every such
            // request yields HUGE.
            return hugeCost();
        }

        public NetworkIoCost hugeCost() {
            return HUGE;
        }

        public NetworkIoCost infiniteCost() {
            return INFINITE;
        }

        public NetworkIoCost tinyCost() {
            return TINY;
        }

        public NetworkIoCost zeroCost() {
            return ZERO;
        }

        /**
         * The make methods return the shared constants, so an infinite cost made here is
         * recognised by identity in plus, minus and multiplyBy.
         */
        @Override
        public RelOptCost makeZeroCost() {
            return zeroCost();
        }

        @Override
        public RelOptCost makeTinyCost() {
            return tinyCost();
        }

        @Override
        public RelOptCost makeInfiniteCost() {
            return infiniteCost();
        }

        @Override
        public RelOptCost makeHugeCost() {
            return hugeCost();
        }

        @Override
        public RelOptCost makeCost(double rowCount, double cpu, double io) {
            return createCost(rowCount, cpu, io);
        }
    }
}
