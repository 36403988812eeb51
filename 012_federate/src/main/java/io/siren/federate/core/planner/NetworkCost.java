package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

/**
 * Estimate of the cost of an operator in terms of network cost.
 */
public class NetworkCost implements NetworkCostView {

  //~ Instance fields --------------------------------------------------------

  private final double network;

  //~ Static fields/initializers ---------------------------------------------

  /**
   * An infinitely high cost.
   */
  private static final NetworkCost INFINITE = new NetworkCost(Double.POSITIVE_INFINITY) {

    @Override public String toString() {
      return "{inf}";
    }
  };
 
  /**
   * A very, very high cost.
   */
  private static final NetworkCost HUGE = new NetworkCost(Double.MAX_VALUE) {

    @Override public String toString() {
      return "{huge}";
    }
  };

  /**
   * A zero cost.
   */
  private static final NetworkCost ZERO = new NetworkCost(0.0) {

    @Override public String toString() {
      return "{0}";
    }
  };

  /**
   * A tiny low cost.
   */
  private static final NetworkCost TINY = new NetworkCost(1.0) {

    @Override public String toString() {
      return "{tiny}";
    }
  };

  //~ Constructors -----------------------------------------------------------

  // private constructor, instances are created through the cost factory
  private NetworkCost(double network) {
    this.network = network;
  }

  /**
   * Returns the network cost.
   */
  @Override
  public double getNetwork() {
    return this.network;
  }

  //~ Methods ----------------------------------------------------------------

  public boolean isInfinite() {
    // Either the INFINITE singleton or any instance whose value is positive infinity.
    return (this == INFINITE)
        || (this.network == Double.POSITIVE_INFINITY);
  }

  @Override
  public boolean equals(RelOptCost other) {
    return (this == other)
        // this being us, it is possible that network == other.network == inf
        // which without this test should be considered unequal
        || ((other instanceof NetworkCost)
            && (this.network == ((NetworkCost) other).network));
  }

  @Override
  public boolean isEqWithEpsilon(RelOptCost other) {
    if (!(other instanceof  NetworkCost)) {
      return false;
    }
    NetworkCost that = (NetworkCost) other;
    // Absolute tolerance of 1e-5: 1.000001 and 1.000005 count as equal. Two separate infinite
    // instances differ, because inf - inf is NaN.
    return (this == that)
        || Math.abs(this.network - that.network) < 1e-5;
  }

  @Override
  public boolean isLe(RelOptCost other) {
    // A cost of any other type is never less than or equal to this one, and isLt below behaves the
    // same.
    if (!(other instanceof  NetworkCost)) {
      return false;
    }
    NetworkCost that = (NetworkCost) other;

    return (this.network <= that.network)
        ;
  }

  @Override
  public boolean isLt(RelOptCost other) {
    if (!(other instanceof  NetworkCost)) {
      return false;
    }
    NetworkCost that = (NetworkCost) other;
    return this.network < that.network;
  }

  @Override
  public RelOptCost plus(RelOptCost other) {
    // Any other RelOptCost type throws ClassCastException here. Only the INFINITE singleton
    // short-circuits. HUGE + HUGE overflows to positive infinity through double arithmetic.
    NetworkCost that = (NetworkCost) other;
    if ((this == INFINITE)
        || (that == INFINITE)) {
      return INFINITE;
    }
    return new NetworkCost(this.network + that.network);
  }

  @Override
  public RelOptCost minus(RelOptCost other) {
    NetworkCost that = (NetworkCost) other;
    // A finite cost minus INFINITE yields negative infinity, not INFINITE.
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
    // Compute the geometric average of the ratios of all of the factors
    // which are non-zero and finite.
    NetworkCost that = (NetworkCost) cost;
    // There is only one factor, so the result is the plain ratio: 6 / 3 gives pow(2, 1/1) = 2. If
    // either side is zero or infinite, the result is 1.0.
    double d = 1;
    double n = 0;
    if ((this.network != 0)
        && !Double.isInfinite(this.network)
        && (that.network != 0)
        && !Double.isInfinite(that.network)) {
      d *= this.network / that.network;
      ++n;
    }
    if (n == 0) {
      return 1.0;
    }
    return Math.pow(d, 1 / n);
  }

  @Override public String toString() {
    return String.format("{%s network}",
            this.network);
  }

  /** Implementation of {@link org.apache.calcite.plan.RelOptCostFactory}
   * that creates {@link io.siren.federate.core.planner.NetworkCost}s.
   */
  public static class DefaultCostFactory implements NetworkCostFactory {
    @Override
    public RelOptCost makeNetworkCost(double network) { return new NetworkCost(network); }

    /**
     * Ignores rows, cpu and io and returns HUGE, so any cost built this way ranks above every
     * finite network cost.
     */
    @Override public RelOptCost makeCost(double dRows,
        double dCpu, double dIo) {
      return makeHugeCost();
    }

    @Override public RelOptCost makeHugeCost() {
      return HUGE;
    }

    @Override public RelOptCost makeInfiniteCost() {
      return INFINITE;
    }

    @Override public RelOptCost makeTinyCost() {
      return TINY;
    }

    @Override public RelOptCost makeZeroCost() {
      return ZERO;
    }
  }
}
