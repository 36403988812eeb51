package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.staging.DataStore;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.KeywordScriptFieldType;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.StringFieldScript;

/**
 * An object runtime field (federate_object) that groups fields under one name, as name.member.
 * In a join's search request it names the document fields it groups ("fields"), and each member
 * takes the values of that field from the source. Over the data the join staged (job_id, data_id),
 * "objects" gives the members of each object and their Elasticsearch types, a nested object having
 * the type federate_object, and each member takes the values of its staged column name.member.
 */
public class ObjectRuntimeField extends StagedRuntimeField {

    static final String TYPE = "federate_object";

    private final FieldMapper.Parameter<List<String>> fields =
            FieldMapper.Parameter.stringArrayParam("fields", false, RuntimeField.initializerNotSupported());
    @SuppressWarnings("unchecked")
    private final FieldMapper.Parameter<Map<String, Object>> objects = new FieldMapper.Parameter<>("objects", false, Map::of,
            (n, c, o) -> (Map<String, Object>) o, RuntimeField.initializerNotSupported(), (b, n, v) -> b.field(n, v), Objects::toString);

    public ObjectRuntimeField(DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(TYPE, dataStore, namedWriteableRegistry, name);
    }

    @Override
    protected List<FieldMapper.Parameter<?>> getParameters() {
        final List<FieldMapper.Parameter<?>> parameters = super.getParameters();
        parameters.add(fields);
        parameters.add(objects);
        return parameters;
    }

    @Override
    protected Stream<MappedFieldType> createFieldTypes(String name) {
        if (jobId.getValue() == null) {
            return fields.getValue().stream().map(field -> sourceFieldType(name + "." + field, field));
        }
        return stagedFieldTypes(name, name);
    }

    /**
     * The members of the object, recursively for nested objects, each over its staged column.
     */
    @SuppressWarnings("unchecked")
    private Stream<MappedFieldType> stagedFieldTypes(String objectName, String path) {
        final Map<String, Object> members = (Map<String, Object>) objects.getValue().getOrDefault(objectName, Map.of());
        return members.entrySet().stream().flatMap(member -> {
            final String memberPath = path + "." + member.getKey();
            final String type = Objects.toString(member.getValue());
            return switch (type) {
                case TYPE -> stagedFieldTypes(member.getKey(), memberPath);
                case "long", "integer", "short", "byte", "date", "date_nanos" -> Stream.of(
                        FixedPointRuntimeField.longFieldType(this, memberPath, memberPath));
                case "double", "scaled_float" -> Stream.of(FloatingPointRuntimeField.doubleFieldType(this, memberPath, memberPath,
                        IndexNumericFieldData.NumericType.DOUBLE));
                case "float" -> Stream.of(FloatingPointRuntimeField.doubleFieldType(this, memberPath, memberPath,
                        IndexNumericFieldData.NumericType.FLOAT));
                case "half_float" -> Stream.of(FloatingPointRuntimeField.doubleFieldType(this, memberPath, memberPath,
                        IndexNumericFieldData.NumericType.HALF_FLOAT));
                case "ip" -> Stream.of(IpRuntimeField.ipFieldType(this, memberPath, memberPath));
                default -> Stream.of(KeywordRuntimeField.keywordFieldType(this, memberPath, memberPath));
            };
        });
    }

    /**
     * A member whose values are those of the document field in the source.
     */
    private MappedFieldType sourceFieldType(String name, String sourceField) {
        return new KeywordScriptFieldType(name, (fieldName, params, lookup, onScriptError) ->
                context -> new StringFieldScript(sourceField, params, lookup, onScriptError, context) {
                    @Override
                    public void execute() {
                        emitFromSource();
                    }
                }, new Script(TYPE + ":" + sourceField), meta(), OnScriptError.FAIL);
    }
}
