/*
 * Defines the _siren_floating_point runtime field, which exposes a staged column of sortable long
 * encodings as a double field. createFieldTypes turns the numeric_type parameter into a
 * NumericType and builds a DoubleFieldType. For each segment, the script factory loads the staged
 * values, and StagedDoubleScript decodes each one with decode before emitting it. DoubleFieldType
 * then backs formatting, field data and the exists, range and term queries with that script.
 */
package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.staging.DataStore;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.lucene.sandbox.document.HalfFloatPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.time.DateMathParser;
import org.elasticsearch.index.fielddata.DoubleScriptFieldData;
import org.elasticsearch.index.fielddata.FieldDataContext;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.mapper.AbstractScriptFieldType;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.NumberFieldMapper.NumberType;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.script.DoubleFieldScript;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.field.DoubleDocValuesField;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.lookup.SearchLookup;
import org.elasticsearch.search.runtime.DoubleScriptFieldExistsQuery;
import org.elasticsearch.search.runtime.DoubleScriptFieldRangeQuery;
import org.elasticsearch.search.runtime.DoubleScriptFieldTermQuery;

/**
 * A floating point runtime field (_siren_floating_point) over the data a join staged. The staged
 * column holds the doc values of the source field as longs, in the sortable encoding of its
 * numeric_type (double, float or half_float), and the field decodes them.
 */
public class FloatingPointRuntimeField extends StagedRuntimeField {

    static final String TYPE = "_siren_floating_point";

    /**
     * Defaults to "DOUBLE", is not updatable, and is matched case-insensitively when the field
     * type is built.
     */
    private final FieldMapper.Parameter<String> numericType =
            FieldMapper.Parameter.stringParam("numeric_type", false, RuntimeField.initializerNotSupported(), "DOUBLE");

    public FloatingPointRuntimeField(DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(TYPE, dataStore, namedWriteableRegistry, name);
    }

    @Override
    protected List<FieldMapper.Parameter<?>> getParameters() {
        final List<FieldMapper.Parameter<?>> parameters = super.getParameters();
        parameters.add(numericType);
        return parameters;
    }

    @Override
    protected Stream<MappedFieldType> createFieldTypes(String name) {
        // Upper-casing with Locale.ROOT maps "half_float" to HALF_FLOAT whatever the default
        // locale is; a name that is no NumericType constant makes valueOf throw
        // IllegalArgumentException.
        return Stream.of(doubleFieldType(this, name, name, IndexNumericFieldData.NumericType.valueOf(numericType.getValue().toUpperCase(Locale.ROOT))));
    }

    /**
     * A double field type whose values are those of the staged column, decoded from the sortable
     * encoding of the numeric type.
     */
    static MappedFieldType doubleFieldType(StagedRuntimeField field, String name, String column, IndexNumericFieldData.NumericType type) {
        // Each call of the leaf factory loads one segment's staged values and gives them, with the
        // numeric type, to a new script.
        final DoubleFieldScript.Factory factory = new DoubleFieldScript.Factory() {
            @Override
            public DoubleFieldScript.LeafFactory newFactory(String fieldName, Map<String, Object> params, SearchLookup lookup,
                                                            OnScriptError onScriptError) {
                return context -> new StagedDoubleScript(fieldName, params, lookup, onScriptError, context,
                        field.loadValues(context, column, false), type);
            }
        };
        // The field type takes a function from lookup to leaf factory, so the factory is invoked
        // with the field name, no parameters and OnScriptError.FAIL.
        return new DoubleFieldType(name, lookup -> factory.newFactory(name, Map.of(), lookup, OnScriptError.FAIL), field.script(column), field.meta());
    }

    /**
     * Narrows the long to the width of the encoding before decoding. For example, a float 1.0 is
     * stored as its sortable int 1065353216; the FLOAT branch casts it back to int, and
     * sortableIntToFloat returns 1.0. A double 1.0 is stored as 4607182418800017408 and goes
     * through the default branch. Every type other than FLOAT and HALF_FLOAT is read as a sortable
     * double.
     */
    static double decode(long value, IndexNumericFieldData.NumericType type) {
        return switch (type) {
            case FLOAT -> NumericUtils.sortableIntToFloat((int) value);
            case HALF_FLOAT -> HalfFloatPoint.sortableShortToHalfFloat((short) value);
            default -> NumericUtils.sortableLongToDouble(value);
        };
    }

    private static class StagedDoubleScript extends DoubleFieldScript {
        private final Map<Integer, List<Object>> values;
        private final IndexNumericFieldData.NumericType type;
        private int doc;

        StagedDoubleScript(String fieldName, Map<String, Object> params, SearchLookup lookup, OnScriptError onScriptError,
                           LeafReaderContext context, Map<Integer, List<Object>> values, IndexNumericFieldData.NumericType type) {
            super(fieldName, params, lookup, onScriptError, context);
            this.values = values;
            this.type = type;
        }

        @Override
        public void setDocument(int docId) {
            super.setDocument(docId);
            this.doc = docId;
        }

        @Override
        public void execute() {
            for (Object value : valuesOf(values, doc)) {
                // Decodes and emits every staged value of the document, so a multi-valued document
                // yields several doubles.
                emit(decode((Long) value, type));
            }
        }
    }

    private static class DoubleFieldType extends AbstractScriptFieldType<DoubleFieldScript.LeafFactory> {

        DoubleFieldType(String name, Function<SearchLookup, DoubleFieldScript.LeafFactory> factory, Script script,
                        Map<String, String> meta) {
            super(name, factory, script, false, meta);
        }

        @Override
        public String typeName() {
            // Reports itself as the double type, whatever numeric_type the staged values came
            // from.
            return NumberType.DOUBLE.typeName();
        }

        @Override
        public DocValueFormat docValueFormat(String format, ZoneId timeZone) {
            checkNoTimeZone(timeZone);
            // Without a format, values are raw doubles; a pattern gives decimal formatting, and
            // any time zone is rejected.
            return format == null ? DocValueFormat.RAW : new DocValueFormat.Decimal(format);
        }

        @Override
        public DoubleScriptFieldData.Builder fielddataBuilder(FieldDataContext fieldDataContext) {
            return new DoubleScriptFieldData.Builder(name(), leafFactory(fieldDataContext.lookupSupplier().get()),
                    DoubleDocValuesField::new);
        }

        @Override
        public Query existsQuery(SearchExecutionContext context) {
            // Each query method applies the script context before building its script query.
            applyScriptContext(context);
            return new DoubleScriptFieldExistsQuery(script, leafFactory(context), name());
        }

        @Override
        public Query rangeQuery(Object lowerTerm, Object upperTerm, boolean includeLower, boolean includeUpper, ZoneId timeZone,
                                DateMathParser parser, SearchExecutionContext context) {
            applyScriptContext(context);
            // doubleRangeQuery turns the bounds into inclusive doubles before calling the lambda.
            // A null bound becomes an infinity, and an exclusive bound moves to the next
            // representable value, so an exclusive lower 1.0 becomes Math.nextUp(1.0).
            return NumberType.doubleRangeQuery(lowerTerm, upperTerm, includeLower, includeUpper,
                    (l, u) -> new DoubleScriptFieldRangeQuery(script, leafFactory(context), name(), l, u));
        }

        @Override
        public Query termQuery(Object value, SearchExecutionContext context) {
            applyScriptContext(context);
            // The term goes through objectToDouble, so numbers and numeric strings both compare
            // against the decoded values.
            return new DoubleScriptFieldTermQuery(script, leafFactory(context), name(), NumberType.objectToDouble(value));
        }
    }
}
