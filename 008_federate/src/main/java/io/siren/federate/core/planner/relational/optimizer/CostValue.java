/*
 * Represents a plan cost as two components, network and io, and implements Calcite's RelOptCost
 * arithmetic and comparison on them; cpu and row counts come from the NetworkCost defaults of
 * zero. Costs are ordered by dominance: one cost is at most another only when both of its
 * components are, so some pairs compare neither way. The four shared constants mark special costs,
 * and INFINITE absorbs arithmetic. Because the constructor is private, estimators build values
 * through the nested CostFactory.
 */
package io.siren.federate.core.planner.relational.optimizer;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptUtil;

public class CostValue implements NetworkCost {
    /**
     * Only INFINITE is checked by identity in plus, minus and multiplyBy, so it stays the same
     * instance through arithmetic and prints as {inf}.
     */
    public static final CostValue INFINITE = new CostValue(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY) {
        @Override
        public String toString() {
            return "{inf}";
        }
    };

    /**
     * HUGE is finite, so it still takes part in arithmetic; adding two HUGE values overflows each
     * component to positive infinity, which isInfinite then reports.
     */
    public static final CostValue HUGE = new CostValue(Double.MAX_VALUE, Double.MAX_VALUE) {
        @Override
        public String toString() {
            return "{huge}";
        }
    };

    public static final CostValue ZERO = new CostValue(0.0d, 0.0d) {
        @Override
        public String toString() {
            return "{0}";
        }
    };

    /**
     * TINY carries one unit of network and no io.
     */
    public static final CostValue TINY = new CostValue(1.0d, 0.0d) {
        @Override
        public String toString() {
            return "{tiny}";
        }
    };

    private final double network;
    private final double io;

    private CostValue(final double network, final double io) {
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
        // True for the INFINITE instance, or for any value whose network or io overflowed to
        // positive infinity, for example HUGE plus HUGE.
        return (this == INFINITE) || network == Double.POSITIVE_INFINITY || io == Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean equals(final RelOptCost other) {
        // Compares both components exactly against any NetworkCost, not only CostValue;
        // isEqWithEpsilon is the tolerant variant.
        return this == other || (other instanceof NetworkCost && this.network == ((NetworkCost)other).getNetwork() && this.io == ((NetworkCost)other).getIo());
    }

    @Override
    public boolean isEqWithEpsilon(RelOptCost other) {
        if (!(other instanceof NetworkCost)) {
            return false;
        }
        NetworkCost that = (NetworkCost)other;
        return (this == that) || ((Math.abs(this.network - that.getNetwork()) < RelOptUtil.EPSILON) && (Math.abs(this.io - that.getIo()) < RelOptUtil.EPSILON));
    }

    @Override
    public boolean isLe(final RelOptCost other) {
        if (!(other instanceof NetworkCost)) {
            return false;
        }
        NetworkCost that = (NetworkCost)other;
        // Dominance check: {3 network}{4 io} is at most {5}{4}, but neither of {5}{1} and {1}{5}
        // is at most the other, so both isLe and isLt return false for that pair; an argument that
        // is not a NetworkCost always gives false.
        return (this == that) || (this.network <= that.getNetwork() && this.io <= that.getIo());
    }

    @Override
    public boolean isLt(final RelOptCost other) {
        if (!(other instanceof NetworkCost)) {
            return false;
        }
        NetworkCost that = (NetworkCost) other;
        // Strictly less means dominated and not exactly equal, so {3}{4} is less than {3}{5}.
        return isLe(that) && !equals(that);
    }

    @Override
    public RelOptCost plus(final RelOptCost other) {
        NetworkCost that = (NetworkCost)other;
        // Only the INFINITE instance is short-circuited; other infinities arise from ordinary
        // double addition.
        if (this == INFINITE || that == INFINITE) {
            return INFINITE;
        }
        return new CostValue(
            this.network + that.getNetwork(),
            this.io + that.getIo()
        );
    }

    @Override
    public RelOptCost minus(final RelOptCost other) {
        NetworkCost that = (NetworkCost)other;
        if (this == INFINITE) {
            return INFINITE;
        }
        return new CostValue(
            this.network - that.getNetwork(),
            this.io - that.getIo()
        );
    }

    @Override
    public RelOptCost multiplyBy(final double f) {
        if (this == INFINITE) {
            return INFINITE;
        }
        return new CostValue(
            this.network * f,
            this.io * f
        );
    }

    @Override
    public double divideBy(final RelOptCost cost) {
        NetworkCost that = (NetworkCost)cost;

        // Compute the geometric average of the ratios of all components
        // involved in this multi-objective cost
        double d = 1;
        double n = 0;
        // Components that are zero or infinite on either side are skipped, and n counts the ratios
        // actually used, so with none the result is 1.0; for example {10}{8} divided by {5}{2}
        // gives ratios 2 and 4, and the square root of their product 8 is about 2.83.
        if (this.network != 0 && !Double.isInfinite(this.network)
            && that.getNetwork() != 0 && !Double.isInfinite(that.getNetwork())) {
            d *= this.network / that.getNetwork();
            ++n;
        }
        if (this.io != 0 && !Double.isInfinite(this.io)
            && that.getIo() != 0 && !Double.isInfinite(that.getIo())) {
            d *= this.io / that.getIo();
            ++n;
        }
        if (n == 0) {
            return 1.0;
        }
        else {
            return Math.pow(d, 1 / n);
        }
    }

    @Override
    public String toString() {
        return String.format("{%s network}{%s io}", network, io);
    }

    /**
     * Implementation of a factory for the network and io plan cost.
     */
    public static class CostFactory implements NetworkCostFactory {
        @Override
        public NetworkCost create(final double network, final double io) {
            return new CostValue(network, io);
        }

        /**
         * Calcite's three-argument makeCost ends here, so every cost built through it is HUGE,
         * whatever rowCount, cpu and io are passed.
         */
        public NetworkCost create(final double rowCount, final double cpu, final double io) {
            // CPU bound dimension ignored, for now
            return huge();
        }

        public NetworkCost huge() {
            return HUGE;
        }

        public NetworkCost infinite() {
            return INFINITE;
        }

        public NetworkCost tiny() {
            return TINY;
        }

        public NetworkCost zero() {
            return ZERO;
        }

        @Override
        public RelOptCost makeZeroCost() {
            return zero();
        }

        @Override
        public RelOptCost makeTinyCost() {
            return tiny();
        }

        @Override
        public RelOptCost makeInfiniteCost() {
            return infinite();
        }

        @Override
        public RelOptCost makeHugeCost() {
            return huge();
        }

        @Override
        public RelOptCost makeCost(final double rowCount, final double cpu, final double io) {
            return create(rowCount, cpu, io);
        }
    }
}
