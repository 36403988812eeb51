/*
 * Reads the values of one column from the `_source` of the hits in a search response, through the
 * `DocValuesReader` interface. `advanceTo` picks a hit by its index, follows the column's dotted
 * name through nested source maps, and turns the result into a list. The read methods then consume
 * that list through a shared iterator. Numeric reads convert each value to a long with
 * `ValueConverter`, using the planner type class loaded from the column metadata at construction.
 * `nextVarBinary` writes the value's string form instead. `advanceTo` must run for a hit before
 * any value of it is read.
 */
package io.siren.federate.connector.task;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.task.exec.docvalues.DocValuesReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.holders.NullableUInt2Holder;
import org.apache.arrow.vector.holders.NullableUInt4Holder;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;

public class SearchHitReader implements DocValuesReader {

    private final Schema schema;
    private final SearchResponse searchResponse;
    /**
     * Number of values found in the current hit; zero marks the hit as missing, and every
     * `advanceTo` replaces it.
     */
    private int valueCount = 0;
    /**
     * Null until the first `advanceTo`, so a read before that throws `NullPointerException`.
     */
    private Iterator<Object> valueIterator;
    private final Class<? extends FieldType2> plannerType;

    public SearchHitReader(Schema schema, SearchResponse searchResponse) {
        this.schema = schema;
        this.searchResponse = searchResponse;

        // The metadata must name a loadable FieldType2 class, or construction fails.
        String plannerTypeStr = schema.get(0).getMetadata().get("federate.planner_type");
        try {
            this.plannerType = (Class<? extends FieldType2>) Class.forName(plannerTypeStr);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Got unexpected planner type: " + plannerTypeStr);
        }
    }

    /**
     * Walks the source map one path segment at a time and returns null whenever the path cannot be
     * followed; for "a.b", source {"a":{"b":5}} gives 5, while {"a":3} or {"a":{}} gives null.
     */
    private Object readField(SearchHit searchHit, String field) {
        Map<String, Object> source = searchHit.getSourceAsMap();
        if(source == null) {
            return null;
        }

        // The dot is escaped because `split` takes a regular expression.
        String[] path = field.split("\\.");
        Object value = null;
        Map<String, Object> curObject = source;
        for(int i = 0; i < path.length; i ++) {
            String part = path[i];
            value = curObject.get(part);
            if(value == null) {
                return null;
            }
            if(value instanceof Map) {
                if(i + 1 == path.length) {
                    // This is not supported
                    return null;
                }
                curObject = (Map<String, Object>) value;
            } else if(i + 1 < path.length) {
                return null;
            }
        }
        return value;
    }

    @Override
    public void nextUInt8(UInt8Holder holder) throws IOException {
        // Each read consumes the next value. Callers must not read more than docValueCount values
        // per document.
        holder.value = ValueConverter.convert(plannerType, valueIterator.next());
    }

    @Override
    public void nextUInt4(UInt4Holder holder) throws IOException {
        // The long from the converter is narrowed to its low 32 bits.
        holder.value = (int) ValueConverter.convert(plannerType, valueIterator.next());
    }

    @Override
    public void nextUInt2(UInt2Holder holder) throws IOException {
        // The cast to char keeps the low 16 bits of the converted long.
        holder.value = (char) ValueConverter.convert(plannerType, valueIterator.next());
    }

    /**
     * The nullable reads give an unset holder for a missing document, and otherwise read as above.
     */
    @Override
    public void nextNullableUInt8(NullableUInt8Holder holder) throws IOException {
        // The missing check comes first, so a missing hit leaves the holder unset and consumes
        // nothing from the iterator.
        holder.isSet = isMissing() ? 0 : 1;
        if (holder.isSet == 1) {
            holder.value = ValueConverter.convert(plannerType, valueIterator.next());
        }
    }

    @Override
    public void nextNullableUInt4(NullableUInt4Holder holder) throws IOException {
        holder.isSet = isMissing() ? 0 : 1;
        if (holder.isSet == 1) {
            holder.value = (int) ValueConverter.convert(plannerType, valueIterator.next());
        }
    }

    @Override
    public void nextNullableUInt2(NullableUInt2Holder holder) throws IOException {
        holder.isSet = isMissing() ? 0 : 1;
        if (holder.isSet == 1) {
            holder.value = (char) ValueConverter.convert(plannerType, valueIterator.next());
        }
    }

    /**
     * A list may hold null elements, and a missing document reads as one null. Those leave the
     * holder unset; any other value is written as its UTF-8 string form.
     */
    @Override
    public void nextVarBinary(BytesRefHolder holder) {
        // `isMissing` is checked before `next()`, because a missing hit has an empty iterator.
        Object value = isMissing() ? null : valueIterator.next();
        if(value == null) {
            holder.isSet = 0;
        } else {
            String stringValue = String.valueOf(value);
            holder.wrapBytes(stringValue.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void advanceTo(int atomicDocId) {
        // Only the first schema column is read, and `atomicDocId` is used directly as the hit
        // index in the response.
        Object value = readField(searchResponse.getHits().getAt(atomicDocId), schema.get(0).getName());
        List<Object> list = toList(value);
        valueCount = list.size();
        valueIterator = list.iterator();
    }

    @Override
    public boolean isMissing() {
        return valueCount == 0;
    }

    /**
     * A missing document counts as one value, which reads as null.
     */
    @Override
    public int docValueCount() {
        // A hit with the list [1,2,3] gives 3; a hit with no value gives 1, which the nullable and
        // binary reads turn into an unset holder.
        return isMissing() ? 1 : valueCount;
    }

    /**
     * A null becomes an empty list, so `valueCount` is 0 and the hit counts as missing. A list is
     * used as it is, and any other value becomes a one-element list.
     */
    private List<Object> toList(Object field) {
        if(field == null) {
            return Collections.emptyList();
        }
        if(field instanceof List) {
            return (List<Object>) field;
        } else {
            return Collections.singletonList(field);
        }
    }
}
