/*
 * Resolves field names to IndexFieldData for a search. It tries script-computed projected fields
 * first, then falls back to fields read from staged tuples. TuplesFieldDataLookup scans the fields
 * of each input data id once in its constructor, then builds field data on request, loading each
 * segment's tuples by shard hash and segment id. ScriptFieldDataLookup compiles every projected
 * field's script eagerly into a map keyed by name. A name known to neither lookup returns null.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.tuples.TuplesFactory;
import io.siren.federate.core.io.tuples.storage.Tuples;
import io.siren.federate.core.planner.rel.FieldAccessor;
import io.siren.federate.core.planner.rel.ProjectedFieldAccessor;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.schema.FieldKind;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.script.FieldScript;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.lookup.SearchLookup;

public class FieldDataLookup {
    private final TuplesFieldDataLookup tupleData;
    private final ScriptFieldDataLookup scriptData;

    public FieldDataLookup(TuplesFieldDataLookup tuplesFieldData, ScriptFieldDataLookup scriptFieldData) {
        tupleData = tuplesFieldData;
        scriptData = scriptFieldData;
    }

    /**
     * Script fields are tried first, so a projected field that shares a name with a tuple field
     * hides it.
     */
    public IndexFieldData getFieldData(String fieldName) {
        IndexFieldData fieldData = scriptData.getFieldData(fieldName);
        if (fieldData == null)
            fieldData = tupleData.getFieldData(fieldName);
        return fieldData;
    }

    public static class TuplesFieldDataLookup {
        /**
         * Built once in the constructor. It returns null for unknown names, and for every name
         * when there are no input data ids.
         */
        private final Function<String, IndexFieldData<?>> fieldDataFactory;
        private final Map<String, DataId> dataIdsByField = new HashMap<>();
        private final Map<String, FieldAccessor> fieldsByName = new HashMap<>();

        public TuplesFieldDataLookup(DataStagingService dataStagingService,
                 String jobId,
                 int shardHash,
                 Index index,
                 @Nullable DataId[] inputDataIds) {
            // A null or empty input gives a lookup that knows no fields; getFieldNames is then
            // empty.
            if (inputDataIds == null || inputDataIds.length == 0) {
                fieldDataFactory = (String name) -> null;
            } else {
                TuplesFactory tuplesFactory = new TuplesFactory(dataStagingService.getStorage());
                try {
                    for (DataId dataId : inputDataIds) {
                        for (FieldAccessor field : tuplesFactory.getTuples(jobId, dataId).getFields()) {
                            // Fields whose names ElasticsearchTable reserves are not exposed.
                            if (!ElasticsearchTable.isReservedField(field.getName())) {
                                // Each field name must come from one data id only. A duplicate
                                // trips the assertion; with assertions off, the later data id
                                // wins.
                                DataId previous = this.dataIdsByField.put(field.getName(), dataId);
                                assert previous == null;
                                fieldsByName.put(field.getName(), field);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failure while reading the tuple fields aborts construction as an unchecked
                    // ElasticsearchException.
                    throw new ElasticsearchException(e);
                }

                // Each call creates a new field data object; nothing is cached per field name.
                fieldDataFactory = fieldName -> {
                    DataId dataId = dataIdsByField.get(fieldName);
                    if (dataId == null)
                        return null;
                    // Loads one segment's tuples, addressed by job id, data id and the path parts
                    // shard hash then segment id. For example, shard hash 7 and segment 3 give
                    // ["7", "3"].
                    Function<Integer, Tuples> segmentLookup = (Integer segmentId) -> {
                        try {
                            return tuplesFactory.getTuples(jobId, dataId, Arrays.asList(Integer.toString(shardHash), Integer.toString(segmentId.intValue())));
                        } catch (IOException e) {
                            throw new ElasticsearchException(e);
                        }
                    };
                    // The field's kind picks the class: numeric kinds pass their numeric type to
                    // h, string and binary go to e, boolean goes to f, and any other kind falls
                    // back to h with LONG.
                    Class<? extends FieldKind> clazz = fieldsByName.get(fieldName).getKind();
                    if (FieldKind.hasNumericType(clazz)) {
                        return new org.elasticsearch.index.fielddata.plain.h(index, fieldName, FieldKind.getNumericType(clazz), segmentLookup);
                    } else if (clazz == FieldKind.StringKind.class || clazz == FieldKind.BinaryKind.class) {
                        return new org.elasticsearch.index.fielddata.plain.e(index, fieldName, segmentLookup);
                    } else if (clazz == FieldKind.BooleanKind.class) {
                        return new org.elasticsearch.index.fielddata.plain.f(index, fieldName, segmentLookup);
                    } else
                        return new org.elasticsearch.index.fielddata.plain.h(index, fieldName,
                                IndexNumericFieldData.NumericType.LONG, segmentLookup);
                };
            }
        }

        public IndexFieldData getFieldData(String fieldName) {
            return fieldDataFactory.apply(fieldName);
        }

        public Set<String> getFieldNames() {
            return dataIdsByField.keySet();
        }
    }

    public static class ScriptFieldDataLookup {
        /**
         * Built eagerly; lookups return null for fields that are not projected.
         */
        private final Map<String, IndexFieldData> fieldDataByName;

        public ScriptFieldDataLookup(FieldAccessor[] fields, ScriptService scriptService, Index index, SearchLookup lookup) {
            // Only ProjectedFieldAccessor entries are kept; two with the same name make
            // Collectors.toMap throw IllegalStateException.
            fieldDataByName = Arrays.stream(fields).filter(accessor -> accessor instanceof ProjectedFieldAccessor)
                    .map(accessor -> (ProjectedFieldAccessor) accessor)
                    .collect(Collectors.toMap(FieldAccessor::getName, field -> {
                        try {
                            // Compiles the field's script in the field-script context, then binds
                            // it to the given search lookup with the script's params.
                            FieldScript.Factory factory = scriptService.compile(field.getScript(), FieldScript.CONTEXT);
                            FieldScript.LeafFactory searchScript = factory.newFactory(field.getScript().getParams(), lookup);

                            // Numeric kinds go to g with their numeric type and the string kind
                            // goes to d; any other kind, boolean included, is rejected.
                            if (FieldKind.hasNumericType(field.getKind())) {
                                return new org.elasticsearch.index.fielddata.plain.g(index, field.getName(),
                                        FieldKind.getNumericType(field.getKind()), searchScript);
                            }
                            else if (field.getKind() == FieldKind.StringKind.class) {
                                return new org.elasticsearch.index.fielddata.plain.d(index, field.getName(), searchScript);
                            }
                            else {
                                throw new IllegalArgumentException(String.format("Got unexpected field data type %s for the projected field %s",
                                        field.getKind(), field.getName()));
                            }
                        } catch (Exception e) {
                            // Every failure here, the unsupported-kind exception included,
                            // surfaces as an ElasticsearchException that wraps the cause.
                            throw new ElasticsearchException("Failed to compile script", e);
                        }
                    }));
        }

        /**
         * Package-private; returns null for a name without a projected script.
         */
        IndexFieldData getFieldData(String fieldName) {
            return fieldDataByName.get(fieldName);
        }
    }
}
