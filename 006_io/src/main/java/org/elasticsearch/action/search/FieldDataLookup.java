/*
 * Provides field data over staged tuple data for a search job. TupleFieldDataSource loads the
 * field list of each input data id once, at construction, and keeps the non-internal names with
 * their data id and schema field. On request it builds a field data instance whose class follows
 * the field's planner type. Segment batches are loaded lazily, by shard hash and segment id, only
 * when the field data asks for a segment, and FieldDataLookup just forwards requests to the
 * source.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.tuples.TuplesFactory;
import io.siren.federate.core.io.tuples.batch.Batches;
import io.siren.federate.core.planner.schema.Field2;
import io.siren.federate.core.planner.types.PlannerType;
import io.siren.federate.core.planner.types.Table;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.plain.TuplesBytesIndexFieldData;
import org.elasticsearch.index.fielddata.plain.TuplesDoubleIndexFieldData;
import org.elasticsearch.index.fielddata.plain.TuplesIndexScopedFieldData;
import org.elasticsearch.index.fielddata.plain.TuplesLongIndexFieldData;
import org.elasticsearch.search.aggregations.support.CoreValuesSourceType;

public class FieldDataLookup {

    private final TupleFieldDataSource fieldDataSource;

    public FieldDataLookup(TupleFieldDataSource tuplesFieldData) {
        this.fieldDataSource = tuplesFieldData;
    }

    /**
     * Returns null for a field that no input data id supplies.
     */
    public IndexFieldData getFieldData(String fieldname) {
        return fieldDataSource.getFieldData(fieldname);
    }

    public static class TupleFieldDataSource {

        /**
         * Maps a field name to a new field data instance on every call, or to null when the name
         * is unknown.
         */
        private final Function<String, IndexFieldData<?>> fieldDataFunction;

        /**
         * Filled only during construction; both maps hold the same keys.
         */
        private final Map<String, DataId> dataIdsByField = new HashMap<>();
        private final Map<String, Field2> fieldsByName = new HashMap<>();

        public TupleFieldDataSource(DataStagingService dataStagingService, String jobId, int shardHash, Index index, @Nullable DataId[] dataIds) {

            // With no input data ids, every lookup returns null and the field name set stays
            // empty.
            if(dataIds == null || dataIds.length == 0) {
                fieldDataFunction = fieldName -> null;
                return;
            }
            TuplesFactory tuplesFactory = new TuplesFactory(dataStagingService.getStore());
            try {
                for(DataId dataId : dataIds) {
                    for(Field2 field: tuplesFactory.load(jobId, dataId).getFields()) {
                        if(!Table.isInternal(field.getName())) {
                            // Each field name is expected to come from one data id; with
                            // assertions off, a later data id replaces the earlier one in both
                            // maps.
                            DataId previous = dataIdsByField.put(field.getName(), dataId);
                            assert previous == null;
                            fieldsByName.put(field.getName(), field);
                        }
                    }
                }
            } catch (IOException ioe) {
                // I/O failures while loading the schemas are rethrown unchecked, so construction
                // either loads every data id or fails.
                throw new ElasticsearchException(ioe);
            }

            fieldDataFunction = fieldLabel -> {

                DataId dataId = dataIdsByField.get(fieldLabel);
                if(dataId == null) {
                    return null;
                }

                // The batch table is addressed by shard hash, then segment id, as decimal strings:
                // shard hash 42 and segment 3 load table ["42", "3"]. Load failures surface as
                // unchecked exceptions when the segment is read.
                Function<Integer, Batches> segmentLookup = segmentId -> {
                    try {
                        String[] table = new String[] { Integer.toString(shardHash), Integer.toString(segmentId) };
                        return tuplesFactory.loadBatches(jobId, dataId,  Arrays.asList(table));
                    } catch (IOException e) {
                        throw new ElasticsearchException(e);
                    }
                };

                Field2 field = fieldsByName.get(fieldLabel);
                Class<? extends PlannerType> clazz = field.getType();
                // Numeric planner types map to double or long field data by whether their numeric
                // type is floating point; string and keyword types become keyword bytes, and the
                // index-scoped type also receives the index.
                if(PlannerType.isNumeric(clazz)) {
                    IndexNumericFieldData.NumericType numericType = PlannerType.numericTypeOf(clazz);
                    if(numericType.isFloatingPoint()) {
                        return new TuplesDoubleIndexFieldData(fieldLabel, numericType, segmentLookup);
                    } else {
                        return new TuplesLongIndexFieldData(fieldLabel, numericType, segmentLookup);
                    }
                } else if(clazz == PlannerType.StringType.class || clazz == PlannerType.KeywordType.class) {
                    return new TuplesBytesIndexFieldData(fieldLabel,  CoreValuesSourceType.KEYWORD, segmentLookup);
                } else if(clazz == PlannerType.IndexScopedType.class) {
                    return new TuplesIndexScopedFieldData(index, fieldLabel, segmentLookup);
                } else {
                    // default is long
                    return new TuplesLongIndexFieldData(fieldLabel, IndexNumericFieldData.NumericType.LONG, segmentLookup);
                }
            };

        }

        public IndexFieldData getFieldData(String fieldName) {
            return fieldDataFunction.apply(fieldName);
        }

        public Set<String> getFieldNames() {
            // This is the map's live key set, not a copy.
            return dataIdsByField.keySet();
        }

    }
}
