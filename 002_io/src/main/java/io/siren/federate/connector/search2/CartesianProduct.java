/*
 * Turns each Elasticsearch search hit into zero or more tuples for a collector, one column per
 * schema field. convertHit reads every schema label from the hit's source, skips the whole hit if
 * any column is missing or an empty list, and otherwise hands the values to a recursive expansion.
 * That expansion writes one converted value per column into a single reused TupleWriter and passes
 * the writer to the collector once every column is set. A hit whose columns hold lists therefore
 * yields the cross product of those lists.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.core.vector.tuple.TupleSchema;
import io.siren.federate.core.vector.tuple.TupleWriter;
import io.siren.federate.core.vector.tuple.collector.TupleCollector;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.search.SearchHit;

public class CartesianProduct {

    private final TupleSchema tupleSchema;
    private final TupleCollector collector;
    private final TupleWriter tupleWriter;

    public CartesianProduct(TupleSchema tupleSchema, TupleCollector collector) {
        this.tupleSchema = tupleSchema;
        this.collector = collector;
        // One writer is shared by every tuple of every hit; slots written at lower indexes stay in
        // place while deeper indexes vary, so the collector must consume the writer's contents
        // inside accept.
        this.tupleWriter = new TupleWriter(tupleSchema.getWidth());
    }

    /**
     * Resolves all columns before emitting anything, so a hit missing any field produces no
     * partial tuples.
     */
    public void convertHit(SearchHit searchHit) throws IOException {
        Object[] fields = new Object[tupleSchema.getWidth()];
        for (int i = 0; i < tupleSchema.getWidth(); i++) {
            fields[i] = extractValue(searchHit, tupleSchema.getField(i).label);
            if (isNullOrEmpty(fields[i])) {
                return;
            }
        }
        emitTuples(fields, 0);
    }

    private Object extractValue(SearchHit searchHit, String field) {
        Map<String, Object> source = searchHit.getSourceAsMap();
        if (source == null) {
            return null;
        }
        // Labels are dotted paths into nested source objects, e.g. "a.b" on {a:{b:[1,2]}} returns
        // the list [1,2].
        String[] path = field.split("\\.");
        Object value = null;
        Map<String, Object> curObject = source;
        for (int i = 0; i < path.length; i++) {
            String part = path[i];
            value = curObject.get(part);
            if (value == null) {
                return null;
            }

            if (value instanceof Map) {
                // A path that ends on an object rather than a value counts as missing.
                if (i + 1 == path.length) {
                    return null;
                }
                curObject = (Map<String, Object>) value;
            } else if (i + 1 < path.length) {
                return null;
            }
        }
        return value;
    }

    /**
     * Recurses one column per level. For fields [[1,2], "x"] it writes 1, then "x" and accepts;
     * then 2, then "x" and accepts, giving (1,x) and (2,x). The tuple count is the product of each
     * column's value count. SqlValueConverter throws IOException for a null list element or an
     * unsupported type, which aborts the hit midway.
     */
    private void emitTuples(Object[] fields, int index) throws IOException {
        Iterator<Object> valuesIt = valuesOf(fields[index]);
        SqlTypeName sqlType = tupleSchema.getField(index).sqlType;
        if (index < fields.length - 1) {
            while (valuesIt.hasNext()) {
                tupleWriter.write(index, SqlValueConverter.convert(sqlType, valuesIt.next()));
                emitTuples(fields, index+1);
            }
        } else {
            while (valuesIt.hasNext()) {
                tupleWriter.write(index, SqlValueConverter.convert(sqlType, valuesIt.next()));
                collector.accept(tupleWriter);
            }
        }
    }

    private boolean isNullOrEmpty(Object field) {
        if (field == null) {
            return true;
        }
        // An empty list would produce no tuples at all, so it is treated like a missing value.
        if (field instanceof List && ((List) field).isEmpty()) {
            return true;
        }
        return false;
    }

    private Iterator<Object> valuesOf(Object field) {
        if (field instanceof List) {
            return ((List<Object>) field).iterator();
        }
        return Collections.singletonList(field).iterator();
    }

}
