/*
 * Defines a cost measured only in network and io; cpu and rows default to zero, and the map forms
 * show just the two measured parts.
 */
package io.siren.federate.core.planner.aqp.optimizer;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

/**
 * Cost based on the network and io transfers between nodes.
 *
 */
public interface NetworkIoCost extends RelOptCost {
    public double getNetwork();

  default public double getCpu() {
    return 0;
  }

  default public double getIo() {
    return 0;
  }

  default public double getRows() {
    return 0;
  }

  /**
   * cpu and rows are left out of the map.
   */
  default public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("network", getNetwork());
    map.put("io", getIo());
    return map;
  }

  /**
   * By default the detail flag is ignored and the result is the same as toMap.
   */
  default public Map<String, Object> toDetailedMap(boolean detailed) {
    return toMap();
  }
}
