/*
 * Models a planner cost as a pair of network and io amounts for Calcite's RelOptCost contract.
 * Arithmetic builds new instances from the two parts. Four shared constants stand for infinite,
 * huge, zero and tiny costs, and the INFINITE_COST sentinel is recognized by identity in plus,
 * minus and multiplyBy so that it stays infinite. Comparisons accept any PlanCost and read its
 * getNetwork and getIo. The constructor is private, so the nested factory is the only way to
 * create instances from outside.
 */
package io.siren.federate.core.planner;

import org.apache.calcite.plan.RelOptCost;

/**
 * A cost made of a network part and an io part.
 */
public class NetworkIoCost implements PlanCost {

  /**
   * Besides this identity case, isInfinite also reports any cost whose network or io part is
   * positive infinity.
   */
  private static final NetworkIoCost INFINITE_COST = new NetworkIoCost(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY) {
    public String toString() {
      return "{inf}";
    }
  };

  /**
   * Double.MAX_VALUE keeps this cost finite, so isInfinite is false for it. Adding two huge costs
   * overflows each part, so HUGE plus HUGE is {Infinity network}{Infinity io}.
   */
  private static final NetworkIoCost HUGE_COST = new NetworkIoCost(Double.MAX_VALUE, Double.MAX_VALUE) {
    public String toString() {
      return "{huge}";
    }
  };

  private static final NetworkIoCost ZERO_COST = new NetworkIoCost(0.0, 0.0) {
    public String toString() {
      return "{0}";
    }
  };

  /**
   * One unit of network and no io, so this cost is Le but not equal to ZERO_COST from above, and
   * therefore compares as larger.
   */
  private static final NetworkIoCost TINY_COST = new NetworkIoCost(1.0, 0.0) {
    public String toString() {
      return "{tiny}";
    }
  };

  //~ Instance fields --------------------------------------------------------

  private final double network;
  private final double io;

  //~ Constructors -----------------------------------------------------------

  private NetworkIoCost(double network, double io) {
    this.network = network;
    this.io = io;
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public double getNetwork() {
    return network;
  }

  public double getIo() {
    return io;
  }

  public boolean isInfinite() {
    return (this == INFINITE_COST)
        || (this.network == Double.POSITIVE_INFINITY)
        || (this.io == Double.POSITIVE_INFINITY);
  }

  /**
   * Compares both parts exactly against any PlanCost. Anything else, including null, is unequal
   * unless it is this same object.
   */
  public boolean equals(RelOptCost other) {
    return (this == other)
        || (other instanceof PlanCost
        && (this.network == ((PlanCost) other).getNetwork())
        && (this.io == ((PlanCost) other).getIo()));
  }

  /**
   * Each part must differ by less than 1e-05, so {1.0, 2.0} matches {1.000001, 2.0}.
   */
  public boolean isEqWithEpsilon(RelOptCost other) {
    if (!(other instanceof PlanCost)) {
      return false;
    }
    PlanCost that = (PlanCost) other;
    return (this == that)
        || ((Math.abs(this.network - that.getNetwork()) < 1e-05)
        && (Math.abs(this.io - that.getIo()) < 1e-05));
  }

  /**
   * The order is component-wise and therefore partial: {1 network, 5 io} and {2 network, 3 io} are
   * not Le in either direction. A non-PlanCost argument gives false.
   */
  public boolean isLe(RelOptCost other) {
    if (!(other instanceof PlanCost)) {
      return false;
    }
    PlanCost that = (PlanCost) other;
    return (this == that)
        || ((this.network <= that.getNetwork())
        && (this.io <= that.getIo()));
  }

  public boolean isLt(RelOptCost other) {
    if (!(other instanceof PlanCost)) {
      return false;
    }
    PlanCost that = (PlanCost) other;
    // Strictly less means Le in both parts and not exactly equal in both, so {1, 3} is Lt {2, 3}.
    return isLe(that) && !equals(that);
  }

  public RelOptCost plus(RelOptCost other) {
    // The argument must be a PlanCost or the cast throws ClassCastException. Infinite values other
    // than the sentinel are not short-circuited, but they stay infinite through IEEE addition.
    PlanCost that = (PlanCost) other;
    if ((this == INFINITE_COST) || (that == INFINITE_COST)) {
      return INFINITE_COST;
    }
    return new NetworkIoCost(this.network + that.getNetwork(), this.io + that.getIo());
  }

  public RelOptCost minus(RelOptCost other) {
    PlanCost that = (PlanCost) other;
    // Only this cost being the sentinel is checked. Otherwise subtraction is done part by part, so
    // {5, 3} minus {2, 1} gives {3, 2}.
    if (this == INFINITE_COST) {
      return INFINITE_COST;
    }
    return new NetworkIoCost(this.network - that.getNetwork(), this.io - that.getIo());
  }

  public RelOptCost multiplyBy(double factor) {
    if (this == INFINITE_COST) {
      return INFINITE_COST;
    }
    return new NetworkIoCost(network * factor, io * factor);
  }

  public double divideBy(RelOptCost cost) {
    // Compute the geometric average of the ratios of all of the factors
    // which are non-zero and finite.
    PlanCost that = (PlanCost) cost;
    // d is the running product of the ratios, and n counts how many parts were used.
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
    if (n == 0) {
      return 1.0;
    }
    // Takes the n-th root of the product, so {4, 9} divided by {1, 1} gives sqrt(36) = 6. If only
    // network qualifies, the plain ratio is returned, and if neither part qualifies, the result is
    // 1.0.
    return Math.pow(d, 1 / n);
  }

  public String toString() {
    return String.format("{%s network}{%s io}", network, io);
  }

  /** Factory of {@link NetworkIoCost}s; a cost asked for by rows, cpu and io is always huge. */
  public static class NetworkIoCostFactory implements CostFactory {
    @Override
    public PlanCost createCost(double network, double io) {
      return new NetworkIoCost(network, io);
    }

    /**
     * The row count, cpu and io arguments are ignored; callers that want a real value use
     * createCost with network and io.
     */
    public RelOptCost makeCost(double rowCount, double cpu, double io) {
      return makeHugeCost();
    }

    public RelOptCost makeHugeCost() {
      return HUGE_COST;
    }

    public RelOptCost makeInfiniteCost() {
      return INFINITE_COST;
    }

    public RelOptCost makeTinyCost() {
      return TINY_COST;
    }

    public RelOptCost makeZeroCost() {
      return ZERO_COST;
    }
  }
}
