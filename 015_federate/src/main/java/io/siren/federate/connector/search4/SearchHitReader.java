/*
 * Reads the values of one document field from a search response, one hit at a time, as a pipeline
 * value reader. Call setPosition before reading each hit. It resolves the schema's first field as
 * a dotted path in the hit's source and turns the result into a list. The read methods then
 * consume that list's iterator, one value per call. Numeric reads convert each value through
 * ValueConverter, using the column type class named in the field metadata. String reads write the
 * value's UTF-8 bytes.
 */
package io.siren.federate.connector.search4;

import io.siren.federate.core.task.pipeline.reader.ValueReader;
import io.siren.federate.core.io.schema.Schema;
import io.siren.federate.core.io.vector.VarCharValue;
import io.siren.federate.core.planner.schema.ColumnType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.holders.UInt2Holder;
import org.apache.arrow.vector.holders.UInt4Holder;
import org.apache.arrow.vector.holders.UInt8Holder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;

public class SearchHitReader implements ValueReader {

    private final Schema schema;
    private final SearchResponse searchResponse;
    private int valueCount = 0;
    private Iterator<Object> valueIterator;
    private final Class<? extends ColumnType> plannerType;

    public SearchHitReader(Schema schema, SearchResponse searchResponse) {
        this.schema = schema;
        this.searchResponse = searchResponse;
        // Only the first schema field is read. Its metadata must name a loadable ColumnType class,
        // or the constructor throws IllegalArgumentException.
        String plannerTypeStr = (String) schema.getField(0).getMetadata().get("federate.planner_type");
        try {
            this.plannerType = (Class<? extends ColumnType>) Class.forName(plannerTypeStr);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Got unexpected planner type: " + plannerTypeStr);
        }
    }

    private Object extractValue(SearchHit searchHit, String field) {
        Map<String, Object> source = searchHit.getSourceAsMap();
        if (source == null) {
            return null;
        }

        // Walks the path one key at a time. For "a.b", source {a:{b:5}} gives 5. {a:{b:{c:1}}}
        // gives null because the path ends on an object. {a:3} gives null because a scalar comes
        // before the path ends. A missing key gives null.
        String[] path = field.split("\\.");
        Object value = null;
        Map<String, Object> curObject = source;
        for (int i=0; i<path.length; i++) {
            String part = path[i];
            value = curObject.get(part);
            if (value == null) {
                break;
            }
            if (value instanceof Map) {
                if ((i+1) == path.length) {
                    // The path ends on an object, not on a value
                    return null;
                }
                curObject = (Map) value;
            } else if (i+1 < path.length) {
                return null;
            }
        }
        return value;
    }

    @Override
    public void readUInt8(UInt8Holder value) throws IOException {
        value.value = ValueConverter.convert(this.plannerType, valueIterator.next());
    }

    @Override
    public void readUInt4(UInt4Holder value) throws IOException {
        value.value = (int) ValueConverter.convert(this.plannerType, valueIterator.next());
    }

    @Override
    public void readUInt2(UInt2Holder value) throws IOException {
        // Narrows the converted long to int and then to a 16-bit char.
        value.value = (char) (int) ValueConverter.convert(this.plannerType, valueIterator.next());
    }

    @Override
    public void readVarChar(VarCharValue value) {
        Object next = valueIterator.next();
        // A null element inside a list value yields a value of length 0 instead of an error.
        if (next == null) {
            value.length = 0;
        } else {
            String stringValue = String.valueOf(next);
            value.setBytes(stringValue.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void setPosition(int atomicDocId) {
        Object value = extractValue(searchResponse.getHits().getAt(atomicDocId), schema.getField(0).getName());
        // A list value becomes several values for the hit, a scalar becomes one value, and an
        // absent value becomes none. isEmpty and getValueCount report the size of that list.
        List<Object> list = toList(value);
        valueCount = list.size();
        valueIterator = list.iterator();
    }

    @Override
    public boolean isEmpty() {
        return valueCount == 0;
    }

    @Override
    public int getValueCount() {
        return valueCount;
    }

    private List<Object> toList(Object field) {
        if (field == null) {
            return Collections.emptyList();
        } else {
            if (field instanceof List) {
                return ((List) field);
            } else {
                return Collections.singletonList(field);
            }
        }
    }
}
