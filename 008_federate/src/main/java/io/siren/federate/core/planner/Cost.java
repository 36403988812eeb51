/*
 * Defines plan costs in which only network is required; cpu, io and rows default to zero, and the
 * default map reports just "network" and "io", ignoring the detailed flag.
 */
package io.siren.federate.core.planner;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

/**
 * Cost defines a cost function for presenting the cost of the query plan.
 */
public interface Cost extends RelOptCost {

    double getNetwork();

    default double getCpu() {
        return 0;
    }

    default double getIo() {
        return 0;
    }

    default double getRows() {
        return 0;
    }

    default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("network", getNetwork());
        map.put("io", getIo());
        return map;
    }

    default Map<String, Object> toMap(boolean detailed) {
        return toMap();
    }
}
