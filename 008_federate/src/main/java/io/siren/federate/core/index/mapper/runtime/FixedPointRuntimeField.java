/*
 * Defines the _siren_fixed_point runtime field, which exposes a staged integer column as a long
 * field. createFieldTypes yields one LongScriptFieldType that reads the column of the same name.
 * For each segment, its script factory loads that segment's staged values through loadValues, and
 * a per-document script emits them. setDocument must come before execute, since execute reads the
 * remembered document id.
 */
package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.staging.DataStore;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.LongScriptFieldType;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.script.LongFieldScript;
import org.elasticsearch.search.lookup.SearchLookup;

/**
 * An integer runtime field (_siren_fixed_point) over the data a join staged: the staged column holds
 * the values as longs. numeric_type tells the Elasticsearch type the values come from.
 */
public class FixedPointRuntimeField extends StagedRuntimeField {

    static final String TYPE = "_siren_fixed_point";

    /**
     * Optional mapping parameter: not updatable and null by default, so a mapping can carry the
     * source Elasticsearch type.
     */
    private final FieldMapper.Parameter<String> numericType =
            FieldMapper.Parameter.stringParam("numeric_type", false, RuntimeField.initializerNotSupported(), null);

    public FixedPointRuntimeField(DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(TYPE, dataStore, namedWriteableRegistry, name);
    }

    @Override
    protected List<FieldMapper.Parameter<?>> getParameters() {
        // Extends the parent's list, so the parent must return a list that accepts additions.
        final List<FieldMapper.Parameter<?>> parameters = super.getParameters();
        parameters.add(numericType);
        return parameters;
    }

    @Override
    protected Stream<MappedFieldType> createFieldTypes(String name) {
        return Stream.of(longFieldType(this, name, name));
    }

    /**
     * A long field type whose values are those of the staged column.
     */
    static MappedFieldType longFieldType(StagedRuntimeField field, String name, String column) {
        // Each call of the leaf factory loads one segment's staged values and hands them to a new
        // script; script errors fail the search.
        return new LongScriptFieldType(name, new LongFieldScript.Factory() {
            @Override
            public LongFieldScript.LeafFactory newFactory(String fieldName, Map<String, Object> params, SearchLookup lookup,
                                                          OnScriptError onScriptError) {
                return context -> new StagedLongScript(fieldName, params, lookup, onScriptError, context,
                        field.loadValues(context, column, false));
            }
        }, field.script(column), field.meta(), OnScriptError.FAIL);
    }

    private static class StagedLongScript extends LongFieldScript {
        private final Map<Integer, List<Object>> values;
        /**
         * execute takes no document argument, so setDocument keeps the id here.
         */
        private int doc;

        StagedLongScript(String fieldName, Map<String, Object> params, SearchLookup lookup, OnScriptError onScriptError,
                         LeafReaderContext context, Map<Integer, List<Object>> values) {
            super(fieldName, params, lookup, onScriptError, context);
            this.values = values;
        }

        @Override
        public void setDocument(int docId) {
            super.setDocument(docId);
            this.doc = docId;
        }

        @Override
        public void execute() {
            // Every value of the document is emitted, so a multi-valued document yields several
            // longs; a value that is not a Long throws ClassCastException.
            for (Object value : valuesOf(values, doc)) {
                emit((Long) value);
            }
        }
    }
}
