/*
 * Resolves field data for fields that a search job has staged on one shard. ShardFieldDataLookup
 * reads the field list of each staged data block once, at construction, and records which block
 * and which PhysicalField each name belongs to. FieldDataProvider only forwards name lookups to
 * it. Each lookup builds a new field data object whose class depends on the field's type, and that
 * object reads one segment's tuples through a function keyed by shard hash and segment id.
 */
package io.siren.federate.core.search.context;

import io.siren.federate.core.io.block.NamedWritableBlock;
import io.siren.federate.core.io.tuples.TuplesFactory;
import io.siren.federate.core.io.tuples.segment.SegmentTuples;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.types.FieldNameValidator;
import io.siren.federate.core.planner.types.FieldTypes;
import io.siren.federate.core.search.fielddata.FloatFieldData;
import io.siren.federate.core.search.fielddata.IndexNameFieldData;
import io.siren.federate.core.search.fielddata.KeywordFieldData;
import io.siren.federate.core.search.fielddata.NumericFieldData;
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
import org.elasticsearch.search.aggregations.support.CoreValuesSourceType;

public class FieldDataProvider {

  private final ShardFieldDataLookup fieldDataSource;

  public FieldDataProvider(ShardFieldDataLookup fieldDataSource) {
    this.fieldDataSource = fieldDataSource;
  }

  public IndexFieldData getFieldData(String fieldname) {
    return fieldDataSource.getFieldData(fieldname);
  }

  public static class ShardFieldDataLookup {
    private final Function<String, IndexFieldData<?>> fieldDataLookup;
    private final Map<String, NamedWritableBlock> dataIdsByField = new HashMap<>();
    private final Map<String, PhysicalField> fieldsByName = new HashMap<>();

    public ShardFieldDataLookup(
        DataStagingService dataStagingService,
        String jobId,
        int shardHash,
        Index index,
        @Nullable NamedWritableBlock[] dataIds) {
      // With no staged blocks every lookup yields null and both maps stay empty, so getFieldNames
      // returns an empty set.
      if (dataIds == null || dataIds.length == 0) {
        this.fieldDataLookup = fieldName -> null;
      } else {
        TuplesFactory tuplesFactory = new TuplesFactory(dataStagingService.getDataStore());
        try {
          for (NamedWritableBlock dataId : dataIds) {
            for (PhysicalField field :
                tuplesFactory.createTuples(jobId, dataId).getFields()) {
              // Only names for which FieldNameValidator.isValid returns false are registered; the
              // block's other fields are skipped and later resolve to null.
              if (!FieldNameValidator.isValid(field.getName())) {
                NamedWritableBlock previous =
                    dataIdsByField.put(field.getName(), dataId);
                // A name may come from only one block; with assertions disabled a later block
                // replaces the earlier mapping.
                assert (previous == null);
                fieldsByName.put(field.getName(), field);
              }
            }
          }
        } catch (IOException e) {
          // Reading a block's field list can fail with IOException, which is rethrown unchecked so
          // that construction aborts.
          throw new ElasticsearchException(e);
        }

        this.fieldDataLookup =
            fieldLabel -> {
              NamedWritableBlock dataId = dataIdsByField.get(fieldLabel);
              if (dataId == null) {
                return null;
              }
              // loads the staged tuples of a single segment of this shard
              Function<Integer, SegmentTuples> segmentLookup =
                  segmentId -> {
                    try {
                      // Tuples are only read when the returned field data calls this function; the
                      // path is the shard hash and the segment id as strings, so hash 7 and
                      // segment 3 give ["7", "3"].
                      return tuplesFactory.createTuples(
                          jobId,
                          dataId,
                          Arrays.asList(
                              Integer.toString(shardHash),
                              Integer.toString(segmentId)));
                    } catch (IOException e) {
                      throw new ElasticsearchException(e);
                    }
                  };
              // fieldsByName has an entry for every key of dataIdsByField, so this get is not null
              // once dataId was found. The type picks the class: floating-point numerics give
              // FloatFieldData, other numerics NumericFieldData, string and bytes keyword data,
              // the shard type index-name data, and any other type is read as LONG numbers.
              Class<? extends FieldTypes> clazz = fieldsByName.get(fieldLabel).getFieldType();
              if (FieldTypes.isNumeric(clazz)) {
                IndexNumericFieldData.NumericType numericType = FieldTypes.numericType(clazz);
                if (numericType.isFloatingPoint()) {
                  return new FloatFieldData(fieldLabel, numericType, segmentLookup);
                } else {
                  return new NumericFieldData(fieldLabel, numericType, segmentLookup);
                }
              } else if (clazz == FieldTypes.StringFieldType.class
                  || clazz == FieldTypes.BytesFieldType.class) {
                return new KeywordFieldData(fieldLabel, CoreValuesSourceType.KEYWORD, segmentLookup);
              } else if (clazz == FieldTypes.ShardFieldType.class) {
                return new IndexNameFieldData(index, fieldLabel, segmentLookup);
              } else {
                return new NumericFieldData(
                    fieldLabel, IndexNumericFieldData.NumericType.LONG, segmentLookup);
              }
            };
      }
    }

    public IndexFieldData getFieldData(String fieldName) {
      return fieldDataLookup.apply(fieldName);
    }

    public Set<String> getFieldNames() {
      // Returns the map's live key view, not a copy.
      return dataIdsByField.keySet();
    }
  }
}
