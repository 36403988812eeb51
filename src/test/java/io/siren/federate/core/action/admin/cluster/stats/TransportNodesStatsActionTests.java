/*
 * Writes a NodeStatsRequest wrapping a NodesStatsRequest whose sections were cleared with none(),
 * with only memory and cache turned back on, and reads it back from the bytes. The test checks
 * that the per-node copy asks for memory and cache and leaves the planner off.
 */
package io.siren.federate.core.action.admin.cluster.stats;

import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsRequest;

import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;

/**
 * The stats request that each node receives.
 */
public class TransportNodesStatsActionTests extends ESTestCase {

    public void testEachNodeIsAskedForTheRequestedSectionsOnly() throws Exception {
        BytesStreamOutput out = new BytesStreamOutput();
        new TransportNodesStatsAction.NodeStatsRequest(new NodesStatsRequest().none().setMemory(true).setCache(true)).writeTo(out);
        NodesStatsRequest read = new TransportNodesStatsAction.NodeStatsRequest(out.bytes().streamInput()).request;
        assertFalse(read.isPlanner());
        assertTrue(read.isMemory());
        assertTrue(read.isCache());
    }
}
