package io.siren.federate.connector.task;

import io.siren.federate.core.tap.docvalues.DocValuesCursor;
import io.siren.federate.core.io.rowset.BatchSchema;
import io.siren.federate.core.io.vector.BytesHolder;
import io.siren.federate.core.planner.types.PlannerType;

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

/**
 * Cursor over one field, the schema's first, read from each hit's _source. The planner type from
 * the field metadata drives value conversion.
 */
public class SearchHitReader implements DocValuesCursor {

    private final BatchSchema schema;
    private final SearchResponse searchResponse;
    private int valueCount = 0;
    private Iterator<Object> valueIterator;
    private final Class<? extends PlannerType> plannerType;

    public SearchHitReader(BatchSchema schema, SearchResponse searchResponse) {
        this.schema = schema;
        this.searchResponse = searchResponse;

        // The metadata must name a loadable PlannerType class, or construction fails.
        String plannerTypeStr = (String) schema.getField(0).getMetadata().get("federate.planner_type");
        try {
            this.plannerType = (Class<? extends PlannerType>) Class.forName(plannerTypeStr);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Got unexpected planner type: " + plannerTypeStr);
        }
    }

    /**
     * Walks a dot-separated path. For example, "a.b" on {"a":{"b":5}} gives 5. Returns null if
     * _source is absent, a step is missing, or the path ends on an object.
     */
    private Object readField(SearchHit searchHit, String field) {
        Map<String, Object> source = searchHit.getSourceAsMap();
        if(source == null) {
            return null;
        }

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
            }
        }
        return value;
    }

    @Override
    public void readLong(UInt8Holder holder) throws IOException {
        // Each read consumes the next value. Callers must not read more than getValueCount values
        // per document.
        holder.value = ValueConverter.convert(plannerType, valueIterator.next());
    }

    @Override
    public void readInt(UInt4Holder holder) throws IOException {
        // Keeps only the low 32 bits of the converted long.
        holder.value = (int) ValueConverter.convert(plannerType, valueIterator.next());
    }

    @Override
    public void readShort(UInt2Holder holder) throws IOException {
        // Keeps only the low 16 bits of the converted long.
        holder.value = (char) ValueConverter.convert(plannerType, valueIterator.next());
    }

    /**
     * A list may hold null elements. Those leave the holder unset; any other value is written as
     * its UTF-8 string form.
     */
    @Override
    public void readBytes(BytesHolder holder) {
        Object value = valueIterator.next();
        if(value == null) {
            holder.isSet = 0;
        } else {
            String stringValue = String.valueOf(value);
            holder.setBytes(stringValue.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * atomicDocId is a position in the response's hits array. Each call replaces the previous
     * document's values, and a list becomes multiple values.
     */
    @Override
    public void setDocument(int atomicDocId) {
        Object value = readField(searchResponse.getHits().getAt(atomicDocId), schema.getField(0).getName());
        List<Object> list = toList(value);
        valueCount = list.size();
        valueIterator = list.iterator();
    }

    /**
     * A document counts as missing when the field is absent, null, or an empty list.
     */
    @Override
    public boolean isMissing() {
        return valueCount == 0;
    }

    @Override
    public int getValueCount() {
        return valueCount;
    }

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
