/*
 * Checks two built-in record functions. Geo_Point is run through a full RecordTransform, and split
 * is fetched by name and applied to a single value.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.List;
import java.util.Map;

import org.elasticsearch.test.ESTestCase;

/**
 * The built-in functions that an ingestion applies to each record before it indexes it.
 */
public class TransformFunctionTests extends ESTestCase {

    public void testGeoPointJoinsItsTwoSourcesInOrderAndFailsWithoutOne() {
        RecordTransform transform = RecordTransform.createRecordTransform(List.of(new TransformConfiguration(
                List.of(new InputPair(InputPair.SOURCE_TYPE, "lat"), new InputPair(InputPair.SOURCE_TYPE, "lon")), "Geo_Point", "location",
                null)));
        // The inputs are joined as "lat,lon" in the order they are listed. Both the string "45"
        // and the number -7.5 become doubles, giving "45.0,-7.5", and both source fields are
        // dropped.
        assertEquals(Map.of("id", 1, "location", "45.0,-7.5"), transform.transform(Map.of("id", 1, "lat", "45", "lon", -7.5)));
        // Without the lon field the transform throws instead of writing a partial point.
        expectThrows(IllegalArgumentException.class, () -> transform.transform(Map.of("id", 2, "lat", "45")));
    }

    public void testSplitKeepsASingleValueAsItWas() {
        // A value that is not text comes back unchanged from split, here the integer 7.
        assertEquals(7, TransformFunction.forName("split").applyToValue(7));
    }
}
