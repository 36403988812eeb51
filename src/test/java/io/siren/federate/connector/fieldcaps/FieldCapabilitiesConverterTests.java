/*
 * Checks that field capabilities survive the plugin's conversions. A map of FieldCapabilities is
 * converted by FieldCapabilitiesConverter, carried in an IndexFieldCapsResponse over the stream,
 * and must read back equal to the input along with its index names. FieldCapsResponseWrapper and
 * MergedFieldCapsResponse must each answer getIndexResponse(0) with the fields of the first index
 * in their array.
 */
package io.siren.federate.connector.fieldcaps;

import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.test.ESTestCase;

public class FieldCapabilitiesConverterTests extends ESTestCase {

    public void testRemoteFieldCapabilitiesAreAnsweredAsTheyWereRead() throws Exception {
        // The age entry fills the optional index arrays and the meta map, while name leaves them
        // null, so both set and unset values must come back.
        Map<String, Map<String, FieldCapabilities>> fields = Map.of(
            "name", Map.of("keyword", new FieldCapabilities("name", "keyword", false, true, true, null, null, null, Map.of())),
            "age", Map.of("long", new FieldCapabilities("age", "long", false, true, false, new String[] { "r:a" }, null,
                new String[] { "r:a" }, Map.of("unit", Set.of("year")))));
        IndexFieldCapsResponse response = new IndexFieldCapsResponse(new String[] { "r:a" }, FieldCapabilitiesConverter.convert(fields));
        BytesStreamOutput out = new BytesStreamOutput();
        response.writeTo(out);
        IndexFieldCapsResponse received = new IndexFieldCapsResponse(out.bytes().streamInput());
        // Comparing whole maps requires every flag, index array and meta entry to come back
        // unchanged.
        assertEquals(fields, received.toFieldCapabilitiesResponse().get());
        assertArrayEquals(new String[] { "r:a" }, received.toFieldCapabilitiesResponse().getIndices());
    }

    public void testIndexResponseIsAnsweredForItsPosition() {
        FieldCapsResponseWrapper response = new FieldCapsResponseWrapper(new String[] { "v" },
            Map.of("v", Map.of("name", new FieldCapabilityInfo("name", "keyword", false, true, true))));
        // Position 0 refers to v, the only entry of the index array, so the returned response must
        // carry v's name and its field map.
        FieldCapabilitiesIndexResponse indexResponse = response.getIndexResponse(0);
        assertEquals("v", indexResponse.getIndexName());
        assertEquals("keyword", indexResponse.get().get("name").type());
    }

    public void testMergedIndexResponseIsAnsweredForItsPosition() {
        MergedFieldCapsResponse response = new MergedFieldCapsResponse(new String[] { "v" },
            Map.of("v", Map.of("name", new FieldCapability("name", "keyword", true, true))));
        // The same positional lookup is checked on the merged response type, built from
        // FieldCapability instead of FieldCapabilityInfo.
        FieldCapabilitiesIndexResponse indexResponse = response.getIndexResponse(0);
        assertEquals("v", indexResponse.getIndexName());
        assertEquals("keyword", indexResponse.get().get("name").type());
    }
}
