/*
 * Extends Calcite's RelOptCost with a network component; cpu, io and rows default to zero, and
 * implementations override what they track.
 */
package io.siren.federate.core.planner.relational.optimizer;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

public interface NetworkCost extends RelOptCost {
    public double getNetwork();

    public default double getCpu() {
        return 0;
    }

    public default double getIo() {
        return 0;
    }

    public default double getRows() {
        return 0;
    }

    /**
     * Only network and io are exported; toDetailedMap ignores its flag and returns the same map.
     */
    default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("network", getNetwork());
        map.put("io", getIo());
        return map;
    }

    default Map<String, Object> toDetailedMap(boolean detailed) {
        return toMap();
    }
}
