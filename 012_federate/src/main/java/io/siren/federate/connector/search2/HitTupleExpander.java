/*
 * Turns one search hit into tuples of longs for a TupleCollector, one tuple per combination of its
 * projected field values. expand reads each schema field from the hit's source map and drops the
 * hit if any field is missing. expandFields then recurses field by field, converting each value
 * with ValueConverter and writing it into one shared LongArraySequence. The last level hands that
 * same sequence to the collector once per value, so the collector sees it change between calls.
 */
package io.siren.federate.connector.search2;

import com.google.common.collect.Lists;

import io.siren.federate.core.tuple.LongArraySequence;
import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.tuple.manager.TupleCollector;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.search.SearchHit;

/**
 * Emits one tuple per combination of a hit's field values (cartesian product of
 * multi-valued fields). Hits with a missing or empty field produce no tuple.
 */
public class HitTupleExpander {

    private final TupleSchema schema;
    private final TupleCollector collector;
    /**
     * Reused buffer sized to the schema; position i holds the converted value of schema field i
     * for the combination being built.
     */
    private final LongArraySequence tuple;

    public HitTupleExpander(TupleSchema tupleSchema, TupleCollector collector) {
        this.schema = tupleSchema;
        this.collector = collector;
        tuple=new LongArraySequence(tupleSchema.size());
    }

    public void expand(SearchHit searchHit) throws IOException {
        Object[] fields = new Object[schema.size()];
        for (int i = 0; i < schema.size(); i++) {
            fields[i] = searchHit.getSourceAsMap().get(schema.get(i).name);
            // A null value or an empty list on any field ends the hit before anything is
            // collected, so a partly present hit yields no tuples.
            if (isMissing(fields[i])) {
                return;
            }
        }
        expandFields(fields, 0);
    }

    /**
     * Works depth-first over the fields. For a=[1,2], b=5 it sets a=1, recurses, sets b=5 and
     * collects (1,5), then sets a=2 and collects (2,5). A conversion failure throws out of the
     * recursion after earlier combinations were already collected.
     */
    private void expandFields(Object[] fields, int index) throws IOException {
        Iterator<Object> valuesIt = iteratorOf(fields[index]);
        if (index < fields.length - 1) {
             while(valuesIt.hasNext()) {
                 tuple.set(index, ValueConverter.toLong(valuesIt.next()));
                 expandFields(fields, index +1);
             }
        } else {
            while(valuesIt.hasNext()) {
                tuple.set(index, ValueConverter.toLong(valuesIt.next()));
                collector.collect(tuple);
            }
        }
    }


    private boolean isMissing(Object field) {
        if (field == null) {
            return true;
        }
        if (field instanceof List<?>) {
            if (((List<?>) field).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A list gives its own iterator; any other value is wrapped as a one-element list, so single
     * and multi-valued fields share the same loop.
     */
    private Iterator<Object> iteratorOf(Object field) {
        if (field instanceof List<?>) {
            return (Iterator<Object>)((List<?>)field).iterator();
        }
        return Lists.newArrayList(field).iterator();
    }
}
