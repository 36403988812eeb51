/*
 * Turns one search hit into zero or more fixed-width tuples of longs. addHit reads each projected
 * field from the hit's source in schema order, and expand walks those fields recursively. At each
 * position it writes one converted value into a single shared TupleBuffer, and it hands the buffer
 * to the collector once every position is filled. A multi-valued field contributes one branch per
 * value, so the tuple count is the product of the value counts.
 */
package io.siren.federate.connector.search;

import com.google.common.collect.Lists;

import io.siren.federate.core.schema.tuple.OutputSchema;
import io.siren.federate.core.schema.tuple.TupleBuffer;
import io.siren.federate.core.schema.tuple.collector.Collector;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.search.SearchHit;

/**
 * Expands the projected fields of a search hit into tuples, one for each
 * combination of their values.
 */
public class CartesianProduct {

    private final OutputSchema tupleSchema;
    private final Collector collector;
    private final TupleBuffer tupleBuffer;

    public CartesianProduct(OutputSchema tupleSchema, Collector collector) {
        this.tupleSchema = tupleSchema;
        this.collector = collector;
        this.tupleBuffer = new TupleBuffer(tupleSchema.getSize());
    }

    public void addHit(SearchHit searchHit) throws IOException {

        // fields[i] lines up with schema vector i, so tuple position i always holds values of that
        // field.
        Object[] fields = new Object[tupleSchema.getSize()];

        for (int i = 0; i < tupleSchema.getSize(); i++) {
            fields[i] = searchHit.getSource().get(tupleSchema.getVector(i).name);
            // A hit with any null or empty-list field yields no tuples at all, since one empty
            // factor makes the whole product empty.
            if (isMissing(fields[i])) {
                return;
            }
        }
        expand(fields, 0);
    }

    // recursive expansion of the cartesian product
    private void expand(Object[] fields, int index) throws IOException {

        Iterator<Object> valuesIt = valuesOf(fields[index]);

        // Example: fields [1,2] and ["x","y"] give (1,x), (1,y), (2,x), (2,y). The same buffer
        // object goes to collect each time, and each pass overwrites its later positions.
        if (index < fields.length - 1) {
            while (valuesIt.hasNext()) {
                tupleBuffer.set(index, ValueConverter.toLong(valuesIt.next()));
                expand(fields, index + 1);
            }
        } else {
            while (valuesIt.hasNext()) {
                tupleBuffer.set(index, ValueConverter.toLong(valuesIt.next()));
                collector.collect(tupleBuffer);
            }
        }
    }

    private boolean isMissing(Object field) {
        if (field == null) {
            return true;
        } else if (field instanceof List) {
            if (((List) field).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Iterator<Object> valuesOf(Object field) {
        if (field instanceof List) {
            return ((List<Object>) field).iterator();
        } else {
            return Lists.newArrayList(field).iterator();
        }
    }
}
