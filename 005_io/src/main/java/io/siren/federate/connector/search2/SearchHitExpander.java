/*
 * Turns one search hit into tuples. For each schema field it reads the hit's source by a dotted
 * path. It drops the whole hit if any field is null or an empty list, and otherwise emits the
 * cartesian product of multi-valued fields, uploading one tuple per combination to the collector.
 * Each value is stored as a sortable long, chosen by the planner type class named in the field's
 * metadata. One tuple writer is reused across combinations and hits, and each recursion level
 * overwrites only its own column before going deeper.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.tuple.Tuples;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.planner.types.PlannerTypes;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.search.SearchHit;

public class SearchHitExpander {
    private final Schema schema;
    private final TupleCollector collector;
    /**
     * Shared by every expand call; a column keeps its last written value until a later combination
     * overwrites it.
     */
    private final Tuple tupleWriter;

    public SearchHitExpander(Schema schema, TupleCollector collector) {
        this.schema = schema;
        this.collector = collector;
        // The writer is built once from the schema, so the schema's field order fixes the column
        // index used in emitCombinations.
        this.tupleWriter = Tuples.createUInt8(schema);
    }

    /**
     * Example: schema [tag, size] with source {tag: [a, b], size: 5} gives values [[a, b], 5] and
     * uploads two tuples, (a, 5) then (b, 5); with tag: [] nothing is uploaded.
     */
    public void expand(SearchHit searchHit) throws IOException {
        final List<Field> fields = schema.getFields();
        final Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            // Values are collected for all fields before anything is written, so a hit missing its
            // last field writes no tuple at all.
            values[i] = getFieldValue(searchHit, fields.get(i).getName());
            if (isMissing(values[i])) {
                // a missing field skips the whole hit
                return;
            }
        }
        emitCombinations(values, 0);
    }

    /**
     * Walks the source map one path segment at a time. For "user.name" on {user: {name: "x"}} it
     * returns "x", but it returns null when a segment is absent, when a scalar or list appears
     * before the last segment, or when the path ends on an object. A flat source key that itself
     * contains a dot is never matched.
     */
    private Object getFieldValue(SearchHit searchHit, String field) {
        Map<String, Object> source = searchHit.getSourceAsMap();
        if (source == null) {
            return null;
        }
        // The argument is a regex, so the dot must be escaped to split on a literal dot.
        final String[] path = field.split("\\.");
        Object value = null;
        Map<String, Object> curObject = source;
        for (int i = 0; i < path.length; i++) {
            String part = path[i];
            value = curObject.get(part);
            if (value == null) {
                return null;
            } else if (value instanceof Map) {
                if (i + 1 == path.length) {
                    // the path ends on an object, not on a leaf value
                    return null;
                } else {
                    curObject = ((Map<String, Object>) value);
                }
            } else if (i + 1 < path.length) {
                // A non-map value reached before the last segment cannot be walked further, e.g.
                // {user: "y"} for "user.name".
                return null;
            }
        }
        return value;
    }

    /**
     * Recursive step of the cartesian product: it writes each value of column index and recurses
     * to the next column, and only the last column uploads. Depth equals the field count, and the
     * tuple count is the product of each field's value count.
     */
    private void emitCombinations(Object[] values, int index) throws IOException {
        @SuppressWarnings("unchecked")
        Iterator<Object> valuesIt = valuesOf(values[index]);
        // The metadata holds a class name that is loaded reflectively; an unknown name fails the
        // whole expand with IllegalArgumentException.
        final String plannerTypeStr = schema.getFields().get(index).getMetadata().get("federate.planner_type");
        final Class<? extends PlannerTypes> plannerType;
        try {
            plannerType = (Class<? extends PlannerTypes>) Class.forName(plannerTypeStr);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Got unexpected planner type: " + plannerTypeStr);
        }
        if (index < values.length - 1) {
            while (valuesIt.hasNext()) {
                tupleWriter.writeNullableLong(index, 1, SortableConverter.toSortableLong(plannerType, valuesIt.next()));
                emitCombinations(values, index + 1);
            }
        } else {
            while (valuesIt.hasNext()) {
                tupleWriter.writeNullableLong(index, 1, SortableConverter.toSortableLong(plannerType, valuesIt.next()));
                // Called once per complete combination, after every column up to the last has been
                // written on this path.
                collector.uploadTo(tupleWriter);
            }
        }
    }

    /**
     * Only null and an empty list count as missing; a list holding null elements passes here and
     * then fails conversion with an IOException.
     */
    private boolean isMissing(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof List) {
            if (((List) value).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A list yields its elements in order; any other value yields itself once, so scalars and
     * arrays share one loop in emitCombinations.
     */
    private Iterator<Object> valuesOf(Object value) {
        if (value instanceof List) {
            return ((List) value).iterator();
        }
        return Collections.singletonList(value).iterator();
    }
}
