/*
 * Extends Calcite's RelOptCost with a network amount and zero defaults for cpu, io and rows. It
 * also gives a map view whose default holds only the network and io values.
 */
package io.siren.federate.core.planner;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.plan.RelOptCost;

public interface PlanCost extends RelOptCost {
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

    /**
     * By default the detailed flag is ignored and the plain map is returned.
     */
    default Map<String, Object> toDetailedMap(boolean detailed) {
        return toMap();
    }
}
