/*
 * Checks how the reader pulls one projected field out of each hit's _source for a hand-built
 * search response. The reader walks a dotted path through nested objects. It returns one value per
 * array element and a single null when the field is absent. It converts numbers according to the
 * planner type recorded in the field's metadata, and writes keywords as UTF-8 bytes. Two helpers
 * build the one-field schema and the response. Each test calls advanceTo on a hit, then reads its
 * values in order, and releases the response in a finally block.
 */
package io.siren.federate.connector.task;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.planner.elasticsearch.FieldType2;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.test.ESTestCase;

/**
 * The connector task reads the projected field of each hit's _source through SearchHitReader, as
 * the docvalues scan tap expects it: one value per list element, and one null for a missing field.
 */
public class SearchHitReaderTests extends ESTestCase {

    /**
     * The Arrow type is always a signed 64-bit int. The only thing that varies is the
     * "federate.planner_type" metadata entry, which holds the planner class name. The double case
     * below gets a different value from this same Arrow type, so the conversion follows that
     * metadata.
     */
    private static SearchHitReader reader(String field, Class<? extends FieldType2> plannerType, SearchResponse response) {
        FieldType type = new FieldType(true, new ArrowType.Int(64, true), null,
                Map.of("federate.planner_type", plannerType.getName()));
        return new SearchHitReader(new Schema(List.of(new Field(field, type, null))), response);
    }

    /**
     * Each source string becomes one unpooled hit whose doc id is its position, so advanceTo(i)
     * reaches sources[i].
     */
    private static SearchResponse response(String... sources) {
        SearchHit[] hits = new SearchHit[sources.length];
        for (int i = 0; i < sources.length; i++) {
            hits[i] = SearchHit.unpooled(i).sourceRef(new BytesArray(sources[i]));
        }
        SearchHits searchHits = SearchHits.unpooled(hits, new TotalHits(sources.length, TotalHits.Relation.EQUAL_TO), 1f);
        // The response reports one shard with no failures, and its total hit count is exact and
        // equal to the number of sources. The response is ref-counted, so every test must decRef
        // it once it is done with its readers.
        return new SearchResponse(searchHits, null, null, false, null, null, 1, null, 1, 1, 0, 1L,
                ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY);
    }

    public void testNumericValuesFollowTheSourcePath() throws Exception {
        // The three docs cover the three shapes of "a.b": an array of two numbers, an empty object
        // where "b" is absent, and a single scalar.
        SearchResponse response = response("{\"a\":{\"b\":[1,2]}}", "{\"a\":{}}", "{\"a\":{\"b\":3}}");
        try {
            SearchHitReader reader = reader("a.b", FieldType2.LongType.class, response);
            NullableUInt8Holder holder = new NullableUInt8Holder();
            reader.advanceTo(0);
            assertFalse(reader.isMissing());
            // Each array element counts as a separate value, so [1,2] gives a count of 2, and the
            // two reads return them in source order.
            assertEquals(2, reader.docValueCount());
            reader.nextNullableUInt8(holder);
            assertEquals(1L, holder.value);
            reader.nextNullableUInt8(holder);
            assertEquals(2L, holder.value);
            // a missing field is one null value
            reader.advanceTo(1);
            assertTrue(reader.isMissing());
            // An absent field still reports a count of 1, so a consumer reads exactly one value,
            // with isSet 0, for every document.
            assertEquals(1, reader.docValueCount());
            reader.nextNullableUInt8(holder);
            assertEquals(0, holder.isSet);
            reader.advanceTo(2);
            // A plain scalar is one value with isSet 1, which is the same shape as a one-element
            // array.
            reader.nextNullableUInt8(holder);
            assertEquals(1, holder.isSet);
            assertEquals(3L, holder.value);

            // under a double planner type an integer is converted as a double
            SearchHitReader doubles = reader("a.b", FieldType2.DoubleType.class, response);
            // A second reader over the same response starts its own walk, because advanceTo
            // positions only that reader.
            doubles.advanceTo(2);
            doubles.nextNullableUInt8(holder);
            // Under the double type, the integer 3 is stored as the sortable long encoding of 3.0,
            // not as the raw long 3, in the same 64-bit holder.
            assertEquals(NumericUtils.doubleToSortableLong(3.0), holder.value);
        } finally {
            // Both readers are done before this point, so releasing the response here cannot cut a
            // read short.
            response.decRef();
        }
    }

    public void testKeywordValuesAreWrittenAsUtf8() throws Exception {
        // The first doc holds a non-ASCII character, which takes two bytes in UTF-8. The second
        // doc lacks "name" entirely.
        SearchResponse response = response("{\"name\":\"caf\u00e9\"}", "{\"other\":1}");
        try {
            SearchHitReader reader = reader("name", FieldType2.KeywordFieldType.class, response);
            BytesRefHolder holder = new BytesRefHolder();
            reader.advanceTo(0);
            reader.nextVarBinary(holder);
            assertEquals(1, holder.isSet);
            // Decoding uses the holder's offset and length, because its BytesRef may sit inside a
            // larger backing array.
            assertEquals("caf\u00e9", new String(holder.bytes.bytes, holder.bytes.offset, holder.bytes.length, StandardCharsets.UTF_8));
            reader.advanceTo(1);
            reader.nextVarBinary(holder);
            // A missing keyword is reported the same way as a missing number: one value with isSet
            // 0.
            assertEquals(0, holder.isSet);
        } finally {
            response.decRef();
        }
    }

    public void testScalarOnThePathIsAMissingValue() throws Exception {
        SearchResponse response = response("{\"a\":1,\"b\":7}");
        try {
            // "a" holds no object, so "a.b" must not read the sibling "b"
            SearchHitReader reader = reader("a.b", FieldType2.LongType.class, response);
            reader.advanceTo(0);
            // The walk stops at the scalar "a" and reports the field as missing, instead of
            // falling back to the top-level "b" value of 7.
            assertTrue(reader.isMissing());
        } finally {
            response.decRef();
        }
    }
}
