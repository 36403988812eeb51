/*
 * Exposes staged join data as a keyword runtime field whose values are UTF-8 terms read from a
 * staged column. The field type is built by a static factory that the object runtime field also
 * uses for its text members. For each segment, the leaf factory loads the column once through
 * StagedRuntimeField.loadValues. Each script then emits, for the current document, the strings
 * decoded from that document's staged bytes.
 */
package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.staging.DataStore;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.index.mapper.KeywordScriptFieldType;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.script.StringFieldScript;
import org.elasticsearch.search.lookup.SearchLookup;

/**
 * A keyword runtime field (_siren_keyword) over the data a join staged: the staged column holds the
 * terms as UTF-8 bytes.
 */
public class KeywordRuntimeField extends StagedRuntimeField {

    /**
     * Mapping type name under which this runtime field is declared; it also prefixes the script
     * built by StagedRuntimeField.script.
     */
    static final String TYPE = "_siren_keyword";

    public KeywordRuntimeField(DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(TYPE, dataStore, namedWriteableRegistry, name);
    }

    @Override
    protected Stream<MappedFieldType> createFieldTypes(String name) {
        // A plain keyword field exposes one field type, and its staged column has the same name as
        // the field.
        return Stream.of(keywordFieldType(this, name, name));
    }

    /**
     * A keyword field type whose values are those of the staged column.
     */
    static MappedFieldType keywordFieldType(StagedRuntimeField field, String name, String column) {
        // Shared by object members, where name and column are both the dotted member path, for
        // example "obj.city".
        return new KeywordScriptFieldType(name, new StringFieldScript.Factory() {
            @Override
            public StringFieldScript.LeafFactory newFactory(String fieldName, Map<String, Object> params, SearchLookup lookup,
                                                            OnScriptError onScriptError) {
                // Values are loaded as binary (BytesRef) once per segment, when a leaf script is
                // created, and not again per document.
                return context -> new StagedStringScript(fieldName, params, lookup, onScriptError, context,
                        field.loadValues(context, column, true));
            }
        }, field.script(column), field.meta(), OnScriptError.FAIL);
    }

    private static class StagedStringScript extends StringFieldScript {
        private final Map<Integer, List<Object>> values;
        /**
         * Remembered because execute takes no argument and must know which document setDocument
         * selected.
         */
        private int doc;

        StagedStringScript(String fieldName, Map<String, Object> params, SearchLookup lookup, OnScriptError onScriptError,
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
            // A document with no staged rows gets an empty list and emits nothing; one with two
            // rows emits both strings.
            for (Object value : valuesOf(values, doc)) {
                emit(((BytesRef) value).utf8ToString());
            }
        }
    }
}
