/*
 * Registers the benchmark transport action under a cluster monitor name, as the singleton
 * INSTANCE, with BenchmarkNodesResponse as its response type.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import org.elasticsearch.action.ActionType;

public class BenchmarkAction extends ActionType<BenchmarkNodesResponse> {

    public static final BenchmarkAction INSTANCE = new BenchmarkAction();

    public static final String NAME = "cluster:monitor/federate/nodes/benchmark";

    private BenchmarkAction() {
        super(NAME);
    }
}
