package io.siren.federate.core.planner.pit;

import java.io.IOException;

import org.elasticsearch.test.ESTestCase;

/**
 * The pit id that the open-pit endpoint hands out carries the indices it was opened on; the planner search and the
 * close-pit request read both back from it.
 */
public class PitIdCodecTests extends ESTestCase {

    public void testEncodedPitIdGivesBackItsIndicesAndTheRawId() throws IOException {
        // a '#' inside the raw id stays in the raw id
        String encoded = PitIdCodec.encodePitId("raw#id", new String[] { "a", "b*" });
        PitIdCodec.PitIdParts parts = PitIdCodec.parsePitId(encoded);
        assertArrayEquals(new String[] { "a", "b*" }, parts.indices());
        assertEquals("raw#id", parts.pitId());
    }

    public void testPitIdsNotMadeByTheEndpointAreRejected() {
        IllegalArgumentException noSeparator = expectThrows(IllegalArgumentException.class, () -> PitIdCodec.parsePitId("rawid"));
        assertEquals(PitIdCodec.PIT_ID_ERROR_MESSAGE, noSeparator.getMessage());
        IllegalArgumentException badIndices = expectThrows(IllegalArgumentException.class, () -> PitIdCodec.parsePitId("not base64!#rawid"));
        assertEquals("invalid id: [not base64!#rawid]", badIndices.getMessage());
    }
}
