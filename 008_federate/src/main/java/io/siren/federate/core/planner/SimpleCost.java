/*
 * Implements a two-part cost of network and io for Calcite planning, with shared constants for
 * infinite, huge, zero and tiny costs that the nested factory returns. Comparison is
 * component-wise, so the order is partial: a cost cheaper in network but dearer in io is neither
 * less-or-equal nor greater-or-equal to the other. Arithmetic returns new instances and
 * short-circuits by identity on the INFINITE constant.
 */
package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

public class SimpleCost implements Cost {
    private static final SimpleCost INFINITE = new SimpleCost(
        Double.POSITIVE_INFINITY,
        Double.POSITIVE_INFINITY) {
        @Override
        public String toString() {
            return "{inf}";
        }
    };

    private static final SimpleCost HUGE = new SimpleCost(Double.MAX_VALUE, Double.MAX_VALUE) {
        @Override
        public String toString() {
            return "{huge}";
        }
    };

    private static final SimpleCost ZERO = new SimpleCost(0.0, 0.0) {
        @Override
        public String toString() {
            return "{0}";
        }
    };

    /**
     * TINY is one unit of network and no io.
     */
    private static final SimpleCost TINY = new SimpleCost(1.0, 0.0) {
        @Override
        public String toString() {
            return "{tiny}";
        }
    };

    private final double network;
    private final double io;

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
        // Besides the INFINITE constant, any instance with a positive-infinite part counts, such
        // as HUGE plus HUGE, whose parts overflow to infinity.
        return (this == INFINITE)
            || (this.network == Double.POSITIVE_INFINITY)
            || (this.io == Double.POSITIVE_INFINITY);
    }

    @Override
    public boolean equals(RelOptCost other) {
        // This is an exact double comparison of both parts, and any Cost implementation can match,
        // not only SimpleCost.
        return this == other
            || other instanceof Cost
            && this.network == ((Cost) other).getNetwork()
            && this.io == ((Cost) other).getIo();
    }

    @Override
    public boolean isEqWithEpsilon(RelOptCost other) {
        if (!(other instanceof Cost)) {
            return false;
        }
        Cost that = (Cost) other;
        // Both parts must differ by less than an absolute 1e-05; for example, (1.0, 2.0) and
        // (1.000001, 2.0) match.
        return (this == that)
            || ((Math.abs(this.network - that.getNetwork()) < 1e-05)
            && (Math.abs(this.io - that.getIo()) < 1e-05));
    }

    @Override
    public boolean isLe(RelOptCost other) {
        if (!(other instanceof Cost)) {
            return false;
        }

        Cost that = (Cost) other;
        return this == that
            || (this.network <= that.getNetwork())
            && (this.io <= that.getIo());
    }

    @Override
    public boolean isLt(RelOptCost other) {
        if (!(other instanceof Cost)) {
            return false;
        }
        Cost that = (Cost) other;
        // Strict only when some part is lower: (1, 2) is less than (1, 3), but not less than (1,
        // 2) or (0, 5).
        return this.isLe(that) && !this.equals(that);
    }

    @Override
    public RelOptCost plus(RelOptCost other) {
        // A non-Cost argument throws ClassCastException here instead of producing a value.
        Cost that = (Cost) other;
        // Only identity with INFINITE short-circuits; other infinite parts still add up to
        // infinity through double arithmetic.
        if ((this == INFINITE) || (that == INFINITE)) {
            return INFINITE;
        }

        return new SimpleCost(
            this.network + that.getNetwork(),
            this.io + that.getIo()
        );
    }

    @Override
    public RelOptCost minus(RelOptCost other) {
        Cost that = (Cost) other;

        // Subtracting from INFINITE stays INFINITE; otherwise parts can go negative when the
        // argument is larger.
        if (this == INFINITE) {
            return INFINITE;
        }

        return new SimpleCost(
            this.network - that.getNetwork(),
            this.io - that.getIo()
        );
    }

    @Override
    public RelOptCost multiplyBy(double factor) {
        if (this == INFINITE) {
            return INFINITE;
        }

        return new SimpleCost(network * factor, io * factor);
    }

    @Override
    public double divideBy(RelOptCost cost) {
        Cost that = (Cost) cost;

        // Returns the geometric mean of the per-part ratios, counting only parts that are nonzero
        // and finite on both sides; for example, (4, 9) over (1, 1) gives sqrt(4 * 9) = 6, while
        // (4, 0) over (2, 5) uses network only and gives 2.
        double d = 1;
        double n = 0;

        if ((this.network != 0)
            && !Double.isInfinite(this.network)
            && (that.getNetwork() != 0)
            && !Double.isInfinite(that.getNetwork())) {
            d *= this.network / that.getNetwork();
            ++n;
        }

        if ((this.io != 0)
            && !Double.isInfinite(this.io)
            && (that.getIo() != 0)
            && !Double.isInfinite(that.getIo())) {
            d *= this.io / that.getIo();
            ++n;
        }

        // With no usable part, such as zero over zero, the ratio is 1.
        if (n == 0) {
            return 1.0;
        } else {
            return Math.pow(d, 1 / n);
        }
    }

    @Override
    public String toString() {
        return String.format("{%s network}{%s io}", this.network, this.io);
    }

    public static class Factory implements SirenCostFactory {
        @Override
        public Cost makeCost(double network, double io) {
            return new SimpleCost(network, io);
        }

        @Override
        public RelOptCost makeCost(double dRows, double dCpu, double dIo) {
            // The row, cpu and io arguments are not used; every call returns the shared HUGE
            // constant.
            return this.makeHugeCost();
        }

        @Override
        public RelOptCost makeHugeCost() {
            return SimpleCost.HUGE;
        }

        @Override
        public RelOptCost makeInfiniteCost() {
            return SimpleCost.INFINITE;
        }

        @Override
        public RelOptCost makeTinyCost() {
            return SimpleCost.TINY;
        }

        @Override
        public RelOptCost makeZeroCost() {
            return SimpleCost.ZERO;
        }
    }
}
