/*
 * Models a Calcite plan cost with a single network amount, so plans are compared only by how much
 * data they move. Four shared constants stand for the infinite, huge, zero and tiny costs.
 * Arithmetic keeps returning the infinite constant once it is involved. Comparisons with a cost of
 * any other class return false, while plus, minus and divideBy cast their argument and throw
 * ClassCastException for one.
 */
package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

public class NetworkCost implements PlanCost {
	private static final NetworkCost INFINITE = new NetworkCost(
			Double.POSITIVE_INFINITY) {
		@Override
		public String toString() {
			return "{inf}";
		}
	};

	private static final NetworkCost HUGE = new NetworkCost(Double.MAX_VALUE) {
		@Override
		public String toString() {
			return "{huge}";
		}
	};

	private static final NetworkCost ZERO = new NetworkCost(0.0) {
		@Override
		public String toString() {
			return "{0}";
		}
	};

	private static final NetworkCost TINY = new NetworkCost(1.0) {
		@Override
		public String toString() {
			return "{tiny}";
		}
	};
	
	private final double network;
	
	private NetworkCost(double network) {
		this.network = network;
	}
	
	@Override
	public double getNetwork() {
		return network;
	}
	
	@Override
	public boolean isInfinite() {
		// Arithmetic can reach infinity without the constant: HUGE plus HUGE is Double.MAX_VALUE *
		// 2, which overflows to positive infinity in a new instance, and the value test still
		// reports it as infinite.
		return this == INFINITE || network == Double.POSITIVE_INFINITY;
	}

	@Override
	public boolean equals(RelOptCost other) {
		return this == other
				|| other instanceof NetworkCost &&
						network == ((NetworkCost) other).network;
	}

	@Override
	public boolean isEqWithEpsilon(RelOptCost other) {
		if (!(other instanceof NetworkCost)) {
            return false;
		}
		NetworkCost that = (NetworkCost) other;
        // Two costs count as equal when their network amounts differ by less than 0.00001, so 3.0
        // and 3.000001 match.
        return ((this == that) || (Math.abs(this.network - that.network) < 1e-05));
	}

	@Override
	public boolean isLe(RelOptCost other) {
		if (!(other instanceof NetworkCost)) {
            return false;
		}
		NetworkCost that = (NetworkCost) other;
        return this.network <= that.network;
	}
	
	@Override
	public boolean isLt(RelOptCost other) {
		if (!(other instanceof NetworkCost)) {
            return false;
		}
		NetworkCost that = (NetworkCost) other;
        return this.network < that.network;
	}

	@Override
	public RelOptCost plus(RelOptCost other) {
		NetworkCost that = (NetworkCost) other;
        if ((this == INFINITE) || (that == INFINITE)) {
            return INFINITE;
        }
        return new NetworkCost(this.network + that.network);
	}

	@Override
	public RelOptCost minus(RelOptCost other) {
		NetworkCost that = (NetworkCost) other;
        // Only the left operand is tested against the infinite constant.
        if (this == INFINITE) {
            return INFINITE;
        }
        return new NetworkCost(this.network - that.network);
	}

	@Override
	public RelOptCost multiplyBy(double factor) {
		if (this == INFINITE) {
            return INFINITE;
        }
        return new NetworkCost(this.network * factor);
	}

	@Override
	public double divideBy(RelOptCost cost) {
		NetworkCost that = (NetworkCost) cost;
        // Zero or infinity on either side gives 1.0 instead of a quotient, so 10 over 4 is 2.5,
        // but 0 over 4 and 10 over 0 are both 1.0.
        double d = (this.network != 0.0)
                && !Double.isInfinite(this.network)
                && (that.network != 0.0)
                && !Double.isInfinite(that.network)
            ? (this.network / that.network)
            : 1.0;

        return d;
	}

	/**
	 * Hands out the shared constants for the special costs, so the identity checks against
	 * INFINITE in the arithmetic hold for costs built here.
	 */
	public static class Factory implements CostFactory {
		@Override
		public RelOptCost createCost(double network) {
			return new NetworkCost(network);
		}
		
		@Override
		public RelOptCost makeCost(double rowCount, double cpu, double io) {
			// Row, CPU and IO costs are not modeled
			return makeHugeCost();
		}
		
		@Override
		public RelOptCost makeHugeCost() {
			return HUGE;
		}

		@Override
		public RelOptCost makeInfiniteCost() {
			return INFINITE;
		}

		@Override
		public RelOptCost makeTinyCost() {
			return TINY;
		}

		@Override
		public RelOptCost makeZeroCost() {
			return ZERO;
		}
	}

	@Override
    public String toString() {
        return String.format("{%s network}", network);
    }
}
