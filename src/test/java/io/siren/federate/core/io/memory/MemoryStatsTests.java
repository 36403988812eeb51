/*
 * Round-trips a MemoryStats through the transport stream and renders the received copy as JSON,
 * then checks that each of the six constructor values lands under its own key in the memory
 * object. Because the values 1 to 6 are all distinct, swapping any two fields in writeTo, the
 * stream constructor or toXContent changes the map and fails the test.
 */
package io.siren.federate.core.io.memory;

import java.util.Map;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * The memory section of the node stats: each figure a node sends keeps its place on the wire and under its key.
 */
public class MemoryStatsTests extends ESTestCase {

    public void testEachFigureKeepsItsPlaceOnTheWireAndInTheStats() throws Exception {
        BytesStreamOutput out = new BytesStreamOutput();
        new MemoryStats(1, 2, 3, 4, 5, 6).writeTo(out);
        MemoryStats received = new MemoryStats(out.bytes().streamInput());
        XContentBuilder builder = JsonXContent.contentBuilder().startObject();
        // toXContent adds only the memory field, so the caller opens and closes the enclosing
        // object around it.
        received.toXContent(builder, ToXContent.EMPTY_PARAMS).endObject();
        // When the JSON is parsed back, numbers this small come back as Integer, so the expected
        // map uses int literals and not longs.
        assertEquals(Map.of("memory", Map.of("allocated_root_memory_in_bytes", 1, "allocated_direct_memory_in_bytes", 2,
                "root_allocator_dump_reservation_in_bytes", 3, "root_allocator_dump_actual_in_bytes", 4,
                "root_allocator_dump_peak_in_bytes", 5, "root_allocator_dump_limit_in_bytes", 6)),
                XContentHelper.convertToMap(BytesReference.bytes(builder), false, XContentType.JSON).v2());
    }
}
